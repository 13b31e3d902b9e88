package yong.data;

import android.graphics.drawable.Drawable;

/**
 * Bean Class for the list-item 
 */
public class PackageData implements Comparable<PackageData>{
	/**
	 * Compares names character by character over the shorter length; where one name is a prefix
	 * of the other, the shorter comes first, so "Map" sorts before "Maps".
	 */
	public String name, packName;
    public String id;
    public Drawable icon;
    public boolean isCheck;
	
    public int compareTo(PackageData another) {
    	String anotherName = another.name;
    	int length = (anotherName.length() < this.name.length()) ? anotherName.length() : this.name.length();
    	
    	int result = 0;
    	for(int i=0; i<length; i++){
    		if(this.name.charAt(i)==anotherName.charAt(i)){
    			result = 0;
    		}
    		else if(this.name.charAt(i)>anotherName.charAt(i)){
    			result = 1;
    			break;
    		}
    		else{
    			result = -1;
    			break;
    		}
    	}
    	
    	return (result != 0) ? result : this.name.length() - anotherName.length();
    }
}
