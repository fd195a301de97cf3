/*
 * Declares, without implementation, how a position-fix provider is configured, started, queried
 * and compared with a new fix.
 */
package app.data;

public interface FixSource {

	public void setMode(int mode);
	
	public void reset();
	
	public int getStatus();
	
	public int compareFix(PositionFix newFix);
	
	public int getSatellites();
	
	public void start();
}
