package app.ui;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public abstract class LikeListStorage {

	@SuppressWarnings("unchecked")
	static public ArrayList loadLikeList(Context ctx){
		// Starts empty, so a missing or unreadable file yields an empty list.
		ArrayList likeList = new ArrayList();

		try {
			// open input file
			FileInputStream   fis= ctx.openFileInput("likelist.dat");
			ObjectInputStream ois= new ObjectInputStream(fis);

			// load
			likeList = (ArrayList)ois.readObject();

			// close files
			fis.close();
			ois.close();

		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
		}
				
		return likeList;
	}
	
	/**
	 * Overwrites likelist.dat; any IOException, including a non-serializable element, returns
	 * false.
	 */
	static public boolean saveLikeList(Context ctx, ArrayList likelist){
		try {

			// open output file
			FileOutputStream   fos= ctx.openFileOutput("likelist.dat", Context.MODE_PRIVATE);
			ObjectOutputStream oos= new ObjectOutputStream(fos);

			// save 
			oos.writeObject(likelist);

			// close
			oos.close();
			// oos.close above already flushed and closed fos, so this close has no effect.
			fos.close();
			
			return true;
			
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
}
