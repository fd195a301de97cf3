package inca.app.parking.session;

/**
 * Class ActivationResult 
 * This class holds the result of a parking activation.
 */
public final class ActivationResult 
{
    // City name
    private String cityName;
    // Zone name
    private String zoneName;
    // Allowed park time
    private String allowedParkingTime;
    // Park End Time
    private String parkingEndTime;

    /**
     * Constructor getting city name and zone name. Getting allowed parking time and
     * parking end time.
     */
    public ActivationResult(String cityName, String zoneName, String allowedParkingTime,
            String parkingEndTime) {
        // Nulls become empty strings, so the getters never return null. The four values arrive in
        // activate_result order: city, zone, allowed time, end time.
        this.cityName = cityName != null ? cityName : "";
        this.zoneName = zoneName != null ? zoneName : "";
        this.allowedParkingTime = allowedParkingTime != null ? allowedParkingTime : "";
        this.parkingEndTime = parkingEndTime != null ? parkingEndTime : "";
    }

    public String getCityName() 
    {
        return cityName;
    }

    public String getZoneName() {
        return zoneName;
    }

    public String getAllowedParkingTime() {
        return allowedParkingTime;
    }

    /**
     *  return the park end time of the vehicle
     */
    public String getParkingEndTime() {
        return parkingEndTime;
    }

    /**
     * toString method to print out activate result informations.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[cityName=").append(cityName).append(", ");
        sb.append("zoneName=").append(zoneName).append(", ");
        sb.append("allowedParkingTime=").append(allowedParkingTime).append(", ");
        sb.append("parkingEndTime=").append(parkingEndTime).append("]");
        return sb.toString();
    }
}
