/*
 * Holds a pair made of an index and an offset, with copy support and value equality. The
 * no-argument constructor starts at index -1 with offset 0.
 */
package app.ui;

public class Selection {
	
	// current tracks selection index
	public int 	index;
	// current track offset
	public int 	offset;
	
	public Selection(){
		index = -1;		
		offset = 0;
	}

	public Selection(int idx, int ofs){
		index = idx;		
		offset = ofs;
	}
	
	public Selection(Selection other){
		index = other.index;		
		offset = other.offset;
	}
	
	public void copyFrom(Selection other){
		index = other.index;		
		offset = other.offset;
	}
	
	///	compare selection indexes
	@Override
	public boolean equals(Object other){
		// Equality needs both index and offset to match, not the index alone.
		if(this == other)
			return true;
		if(!(other instanceof Selection))
			return false;

		Selection selOther = (Selection)other;
		if(this.index == selOther.index &&
			this.offset == selOther.offset)
			return true;
		
		return false;
	}	

	@Override
	public int hashCode(){
		// Example: index 2 and offset 5 give 31 * 2 + 5 = 67.
		return 31 * index + offset;
	}
}
