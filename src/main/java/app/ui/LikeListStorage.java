/*
 * Saves a list to the app-private file likelist.dat with Java object serialization and reads it
 * back. Loading returns an empty list when the file is missing or when reading fails with an I/O
 * or class-lookup error. Saving reports success as a boolean.
 */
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
		ArrayList likeList = new ArrayList();

		// open input file; both are closed on every path
		try (FileInputStream   fis= ctx.openFileInput("likelist.dat");
			ObjectInputStream ois= new ObjectInputStream(fis)) {

			// load
			likeList = (ArrayList)ois.readObject();

		} catch (IOException | ClassNotFoundException e) {
			// After the failure, likeList is still the empty list created above, so callers never
			// get null from this path.
			e.printStackTrace();
		}
				
		return likeList;
	}
	
	static public boolean saveLikeList(Context ctx, ArrayList likelist){
		// open output file; both are closed on every path
		try (FileOutputStream   fos= ctx.openFileOutput("likelist.dat", Context.MODE_PRIVATE);
			ObjectOutputStream oos= new ObjectOutputStream(fos)) {

			// save 
			oos.writeObject(likelist);
			
			// true means the object stream wrote the list without an IOException.
			return true;
			
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
}
