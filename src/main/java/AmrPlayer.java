import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class AmrPlayer {
	public Player player;

	public int resourceId;
	
	public final boolean loadPlayer (int resourceId)
	{
		this.player = null;
		this.resourceId = resourceId;
		
		try
		{
			// get the resource
			int len = (resourceId & ~0xFFF) >> 12;
			InputStream is = AppNHL2007.openResource (resourceId);
			byte[] data = new byte[len];
			new DataInputStream (is).readFully (data);
			is.close ();
			
			// check that the file is an AMR
			// Only data starting with "#!AMR" gets a player. Any exception leaves player null, and
			// the return value reports whether one was made.
			if (len > 5 && data[0] == '#' && data[1] == '!' && data[2] == 'A' && data[3] == 'M' && data[4] == 'R')
			{
				this.player = Manager.createPlayer (new ByteArrayInputStream (data), "audio/AMR");
			}
		}
		catch (Exception e)
		{
			// just fail
		}

		return this.player != null;
	}
}
