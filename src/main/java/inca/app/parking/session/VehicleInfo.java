package inca.app.parking.session;

/**
 * Class VehicleInfo
 * This class holds a vehicle and its parking state and makes this 
 * information visible to outer classes
 */
public final class VehicleInfo {
	private String plateNumber;
	private String plateNumberFormatted;
	private boolean parkingActive;
	private boolean haveSmsPackage;
	private String parkingStartTime;
	private String parkingEndTime;
	private String parkingCityName;
	private String parkingZoneName;
	private String parkingZoneCode;

	/**
	 * Constructor of plateNumber
	 * A seven character plate number is also stored as plateNumberFormatted
	 * Other values for vehicle are assigned.
	 */
	public VehicleInfo(String plateNumber, boolean parkingActive,
			boolean haveSmsPackage, String parkingCityName,
			String parkingZoneName, String parkingZoneCode,
			String parkingStartTime, String parkingEndTime) {
		// Unlike ActivationResult, nulls are kept as given.
		this.plateNumber = plateNumber;

		String str = this.plateNumber;
		// Only seven-character plates are formatted, split 2-3-2: "AB123CD" becomes "AB-123-CD".
		// Any other plate leaves plateNumberFormatted null.
		if (str != null && str.length() == 7) {
			StringBuffer formattedplateNumber = new StringBuffer();
			formattedplateNumber.append(str.substring(0, 2));
			formattedplateNumber.append("-");
			formattedplateNumber.append(str.substring(2, 5));
			formattedplateNumber.append("-");
			formattedplateNumber.append(str.substring(5));

			this.plateNumberFormatted = formattedplateNumber.toString();
		}

		// The constructor takes the active flag before the SMS flag. ParkingController reads them
		// from the array in the opposite order.
		this.parkingActive = parkingActive;
		this.haveSmsPackage = haveSmsPackage;
		this.parkingStartTime = parkingStartTime;
		this.parkingEndTime = parkingEndTime;

		this.parkingCityName = parkingCityName;
		this.parkingZoneName = parkingZoneName;
		this.parkingZoneCode = parkingZoneCode;
	}
	
	/**
	  * Returns license plate of the vehicle 
	  */
	public String getPlateNumber() {
		return plateNumber;
	}

	public boolean isParkingActive() {
		return parkingActive;
	}

	public String getParkingStartTime() {
		return parkingStartTime;
	}

	public String getParkingEndTime() {
		return parkingEndTime;
	}
	
	/**
	 * Returns format of license plate
	 */
	public String getPlateNumberFormatted() {
		// Null unless the plate had seven characters, so callers need getPlateNumber as a
		// fallback.
		return plateNumberFormatted;
	}

	public String getParkingCityName() {
		return parkingCityName;
	}

	public String getParkingZoneName() {
		return parkingZoneName;
	}

	public String getParkingZoneCode() {
		return parkingZoneCode;
	}

	/** 
	 * Shows the vehicle information in readable form
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("[vehiclePlateNumber=").append(plateNumber).append(", ");
		sb.append("vehiclePlateNumberFormatted=").append(
				plateNumberFormatted).append(", ");
		sb.append("isParkingActive=").append(parkingActive).append(", ");
		sb.append("isHaveSmsPackage=").append(haveSmsPackage).append(", ");
		sb.append("parkingStartTime=").append(parkingStartTime).append(", ");
		sb.append("parkingEndTime=").append(parkingEndTime).append(", ");
		sb.append("parkingCityName=").append(parkingCityName).append(", ");
		sb.append("parkingZoneName=").append(parkingZoneName).append(", ");
		sb.append("parkingZoneCode=").append(parkingZoneCode).append("]");

		return sb.toString();
	}

}
