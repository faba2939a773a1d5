/*
 * Holds one user's workplace: a title, the owner's object key, an ID, a required flag and an array
 * of columns that each hold WorkplaceElements. The ID starts as NEW_WORKPLACE (-1) until
 * setWorkplaceID is called. The columns start as an empty array that addColumn grows by one slot
 * per call.
 */
package com.ca.portal.workplace;

//---------------------------------------------------------------------------

/**
 * <p>All the data relating to one workplace for one user.</p>
 * <p>Consists of a title String and an array of <code>WorkplaceElementColumn</code> 
 * which contain the two major pieces of data in the workplace.</p>
 */
public class Workplace {
//---------------------------------------------------------------------------

	public static final long NEW_WORKPLACE = -1;
//---------------------------------------------------------------------------

	private String                     title        = "";
	/**
	 * Starts empty rather than null so getColumns, addColumn and toString can read its length at
	 * once; setColumns may still replace it with null, which containsElement checks for.
	 */
	private WorkplaceElementColumn[]   columns      = new WorkplaceElementColumn[0];
	private long 				   	   userObjectkey= 0;
	private long				   	   workplaceID  = NEW_WORKPLACE;
    private boolean                    isRequired   = false;
//---------------------------------------------------------------------------

	public String                    getTitle() { return title; }
	public void                      setTitle(String title) {this.title = title; }
//---------------------------------------------------------------------------



	public WorkplaceElementColumn[]  getColumns() {return columns; }
	public void     setColumns(WorkplaceElementColumn []cols) {columns = cols; }
	/**
	 * Replaces one slot in place; the index must be below the current length or an
	 * ArrayIndexOutOfBoundsException follows, since this never grows the array.
	 */
	public void     setColumn(WorkplaceElementColumn col, int index) {columns[index] = col; }
	
	/**
	 * Takes the old array of columns, and creates a new, one-element-longer array
	 * adding the new column
	**/
	public void     addColumn(WorkplaceElementColumn col) {
		// Copying into a new array leaves any array previously returned by getColumns unchanged;
		// e.g. two columns plus one gives a three-slot array with the new column at index 2.
		WorkplaceElementColumn[] newcols = new WorkplaceElementColumn[columns.length + 1];
		System.arraycopy(columns, 0, newcols, 0, columns.length);
		newcols[columns.length] = col;
		columns = newcols;
	}

//---------------------------------------------------------------------------

	public long getUserObjectkey() { return userObjectkey; }
	public void setUserObjectkey(long key) { userObjectkey = key; }
//---------------------------------------------------------------------------

	public void setWorkplaceID(long newID) { workplaceID = newID; }
	public long getWorkplaceID() { return workplaceID; }
//---------------------------------------------------------------------------

	public boolean isRequired() { return isRequired; }
	public void setRequired(boolean value) { isRequired = value; }
//---------------------------------------------------------------------------

	public boolean isOwner(long objectKey) {return userObjectkey == objectKey;}
//---------------------------------------------------------------------------

	public boolean containsElement(long documentKey){
        // Scans each column and element, skipping null columns, null or empty element arrays and
        // null elements, and stops at the first element whose document ID equals the key; returns
        // false when nothing matches or there are no columns.
        if(columns!=null&&columns.length!=0){
          for (int i=0; i<columns.length; i++){
            WorkplaceElementColumn col = columns[i];
            if(col!=null){
              WorkplaceElement[] elements = col.getComponents();
              if(elements!=null&&elements.length!=0){
                for (int j=0; j<elements.length; j++){
                    WorkplaceElement elem = elements[j];
                    if(elem!=null){
                      if(elem.getDocumentID()==documentKey){ return true;}
                    }
                }
              }
            }
          }
        }
        return false;
      }
//---------------------------------------------------------------------------

	public String toString() {
	    // Starts with the class name, then one line per column labeled by its index, e.g. col0:
	    // followed by that column's text, all inside square brackets.
	    StringBuffer info = new StringBuffer(getClass().getName()+"\n[\n");
		WorkplaceElementColumn[] cols = getColumns();
		WorkplaceElementColumn col = null;
		for(int i = 0; i < cols.length; i++) {
			col = cols[i];
			info.append("col").append(i).append(":").
				append(col.toString());
			info.append("\n");
		}
		info.append("]");
		return info.toString();
	}
}
