/*
 * The subscription tiers. toString returns each constant's own name, with a fallback text for any
 * case the switch does not list.
 */
package com.evronex.icrypt;

public enum SubscriptionType {
	Free,
	Premium,
	Pro;
	
	@Override
	public String toString() {
	    String s = null;
	    switch(this) {
	    case Free:
	    		s = "Free";
	    		break;
	    case Premium:
	    		s = "Premium";
	    		break;
	    case Pro:
	    	s = "Pro";
	    	break;
	    	
	    default: 
	    	s = "null or unknown";
	    	break;
	    		
	    }
	   
	    return s;
	 }
}
