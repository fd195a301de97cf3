package inca.app.parking.session;

/**
 * Class ParkingCharge
 * This class holds the total charge, parking hours and minutes of a deactivated parking and turns
 * them into string form.
 */
public final class ParkingCharge
{

    /**
     * Nulls are stored as empty strings, so the getters never return null.
     */
    public ParkingCharge(String totalCharge, String parkingHours, String parkingMinutes)
    {
        this.totalCharge = totalCharge != null ? totalCharge : "";
        this.parkingHours = parkingHours != null ? parkingHours : "";
        this.parkingMinutes = parkingMinutes != null ? parkingMinutes : "";
    }

    /**
     * ParkingController fills these from deactivate_result in the order total charge, hours,
     * minutes. A wrong item count gives all empty strings.
     */
    public String getTotalCharge()
    {
        return totalCharge;
    }

    public String getParkingHours()
    {
        return parkingHours;
    }

    public String getParkingMinutes()
    {
        return parkingMinutes;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("[totalCharge=").append(totalCharge).append(", ");
        sb.append("toatlParkingHours=").append(parkingHours).append(", ");
        sb.append("totalParkingMinutes=").append(parkingMinutes).append("]");
        return sb.toString();
    }

    private String totalCharge;
    private String parkingHours;
    private String parkingMinutes;
}
