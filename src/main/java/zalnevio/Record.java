/*
 * Holds a player name with a time in seconds and formats that time as hours, minutes and seconds.
 */
package zalnevio;

public class Record {
	private int Time;
	private String Name;
	
	public Record(int Time, String Name)
	{
		this.Name = Name;
		this.Time = Time;
	}

	int GetTime() {
		return Time;
	}
	
	String GetName()
	{
		return Name;
	}
	
	String GetTimeStr()
	{
		// For example, 3725 seconds gives H 1, M 2, S 5 and "01:02:05"; hours are not wrapped at
		// 24.
		int H = Time / 3600;
		int M = (Time - H * 3600) / 60;
		int S = Time - H * 3600 - M * 60;
		return String.format("%02d:%02d:%02d", H, M, S);
		
	}
}
