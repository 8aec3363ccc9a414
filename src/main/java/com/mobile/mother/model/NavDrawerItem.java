/*
 * Describes one navigation drawer row: its title, icon resource, an optional section header, a
 * counter code, a counter value and a DatePref string. Each overloaded constructor sets a
 * different subset of fields, and the fields it skips keep their defaults of null header, code 0,
 * counter 0 and an empty DatePref. No constructor takes counter, so only setCounter changes it
 * after construction.
 */
package com.mobile.mother.model;

/**
 * This is the object layer used in the navigation drawer
 *
 */
public class NavDrawerItem {

	private String title;
    /**
     * getHeader returns null for any row built without a header and never given one through
     * setHeader.
     */
    private String header  = null;
    private int icon;
    private int CounterNumberCode  = 0;
    /**
     * counter changes only through setCounter; every constructor leaves it at 0.
     */
    private long counter = 0;
    /**
     * DatePref starts as an empty string rather than null, so getDatePref returns null only if
     * null is passed in explicitly.
     */
    private String DatePref  = "";
    
	public NavDrawerItem(){

	}
	
	public NavDrawerItem(String title,  int icon){
		this.title = title;
		this.icon = icon;		
	}

	public NavDrawerItem(String title,  int icon ,  int CounterNumberCode){
		this.title = title;
		this.icon = icon;
        this.CounterNumberCode = CounterNumberCode;
	}
	
	/**
	 * When a single string follows the title it is taken as the header, whereas the four-argument
	 * form with a counter code takes its string as DatePref.
	 */
	public NavDrawerItem(String title, String header,  int icon){
		this.title = title;
		this.header = header;
		this.icon = icon;		
	}

    public NavDrawerItem(String title, String  DatePref,  int icon ,  int CounterNumberCode){
        this.DatePref = DatePref;
        this.title = title;
        this.icon = icon;
        this.CounterNumberCode = CounterNumberCode;
    }

    /**
     * The first string is DatePref and the second is the header; both are Strings, so passing them
     * in swapped order still compiles.
     */
    public NavDrawerItem(String title, String  DatePref, String header,  int icon){
        this.DatePref = DatePref;
        this.title = title;
        this.header = header;
        this.icon = icon;
    }

    public NavDrawerItem(String title,  String  DatePref, String header,  int icon ,  int  CounterNumberCode){
        this.DatePref = DatePref;
        this.title = title;
        this.header = header;
        this.icon = icon;
        this.CounterNumberCode = CounterNumberCode;
    } 
	
	public String getTitle(){
		return this.title;
	}
	
	public int getIcon(){
		return this.icon;
	}
	
	public int getCounterNumberCode(){
		return this.CounterNumberCode;
	}
	
	public String getHeader(){
		return this.header;
	}

	public long getCounter(){
		return this.counter;
	}

    public String getDatePref(){
        return this.DatePref;
    }
	
    public void setDatePref(String DatePref){
		this.DatePref = DatePref;
	}   
	public void setTitle(String title){
		this.title = title;
	}
	
	public void setCounter(long counter){
		this.counter = counter;
	}
	
	public void setIcon(int icon){
		this.icon = icon;
	}
	
	public void setCounterNumberCode(int CounterNumberCode){
		this.CounterNumberCode = CounterNumberCode;
	}
	
	public void setHeader(String header){
		this.header = header;
	}


}
