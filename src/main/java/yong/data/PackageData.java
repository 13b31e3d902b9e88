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
    	String comp2 = another.name;
    	int leng = (comp2.length() < this.name.length()) ? comp2.length() : this.name.length();
    	
    	int ii = 0;
    	for(int i=0; i<leng; i++){
    		if(this.name.charAt(i)==comp2.charAt(i)){
    			ii = 0;
    		}
    		else if(this.name.charAt(i)>comp2.charAt(i)){
    			ii = 1;
    			break;
    		}
    		else{
    			ii = -1;
    			break;
    		}
    	}
    	
    	return (ii != 0) ? ii : this.name.length() - comp2.length();
    }
}
