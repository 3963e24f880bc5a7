/*
 * Holds one device's relate-network snapshot: a relate time, an entry count, a sync rate and two
 * parallel lists of device ids and their relate times. The lists grow together through
 * addIdAndTimeToList, so index n of one pairs with index n of the other. toString writes a
 * bracketed key=value text that fromString parses back by keyword, and clone and equals copy and
 * compare the same fields, with equals leaving out the sync rate. Out-of-range times and counts
 * are stored as -1 rather than rejected.
 */
package uk.ac.obtero.relate.core;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * This class is a holder and the state of the device's relate network.
 */
public class DeviceNetworkState {
    private static Logger logger = Logger.getLogger(DeviceNetworkState.class);

    /**
     * -1 (UNDEFINDED_RELATE_NETWORK_TIME) means undefined; setRelateTime maps every negative value
     * to it.
     */
    private int relateTime;

    /**
     * Kept between 0 and 254 by setNumberOfEntries, otherwise -1.
     */
    private int numberOfEntries;
    
    /* discover list Ids and Relate times*/
    private LinkedList dicoveryListIds;
    
    /**
     * Parallel to dicoveryListIds: the time at index n belongs to the id at index n.
     */
    private LinkedList dicoveryListTimes; 

    protected static int UNDEFINDED_RELATE_NETWORK_TIME = -1;
    protected static int UNDEFINDED_NO_OF_ENTRIES = -1;
    
    /* Sync rate in seconds */
    protected int awareconSyncRate = 0;
    
    /**
     * A fresh instance has both counters at -1, empty lists and sync rate 0, which is exactly the
     * state test1 in main describes as text.
     */
    public DeviceNetworkState(){
        dicoveryListIds = new LinkedList();    /* discover list Ids*/
        dicoveryListTimes = new LinkedList();
        relateTime = UNDEFINDED_RELATE_NETWORK_TIME;
        numberOfEntries = UNDEFINDED_NO_OF_ENTRIES;
    }

    public int getRelateTime() {
        return relateTime;
    }

    public void setRelateTime(int relateTime) {
        if (relateTime >= 0){
            this.relateTime = relateTime;
        }else{
            this.relateTime = DeviceNetworkState.UNDEFINDED_RELATE_NETWORK_TIME;
            logger.debug("not defined relate time: "+relateTime);
        }
    }

    public int getNumberOfEntries() {
        return numberOfEntries;
    }

    public void setNumberOfEntries(int numberOfEntries) {
        // Accepts 0 to 254 only, so both 255 and -3 become -1.
        if (numberOfEntries >= 0 && numberOfEntries < 255){
            this.numberOfEntries = numberOfEntries;
        }else{
            this.numberOfEntries = UNDEFINDED_NO_OF_ENTRIES;
            logger.debug("Not in defined number set for id: numberofEntries:"+numberOfEntries);
        }
    }

    private LinkedList getDicoveryListIds() {
        return dicoveryListIds;
    }

    private void setDicoveryListIds(LinkedList dicoveryListIds) {
        this.dicoveryListIds = dicoveryListIds;
    }

    private LinkedList getDicoveryListTimes() {
        return dicoveryListTimes;
    }

    private void setDicoveryListTimes(LinkedList dicoveryListTimes) {
        this.dicoveryListTimes = dicoveryListTimes;
    }
    
    /**
     * These iterators run over the live lists, so calling remove on them changes this state.
     */
    public Iterator getDiscoverListIdIterator(){
        return dicoveryListIds.iterator();
    }
    
    public Iterator getDiscoverListTimesIterator(){
        return dicoveryListTimes.iterator();
    }
    
    /**
     * Appends to both lists in one call so ids and times stay aligned by index.
     */
    public void addIdAndTimeToList(Integer deviceId, Integer relatetime){
    	dicoveryListIds.add(deviceId);
    	dicoveryListTimes.add(relatetime);
    }

    public int getAwareconSyncRate() {
        return awareconSyncRate;
    }
    
    public void setAwareconSyncRate(int awareconSyncRate){
        this.awareconSyncRate = awareconSyncRate;
    }
    
    /**
     * Equal when relate time, entry count and both lists match element by element;
     * awareconSyncRate is not compared, and a null argument gives false.
     */
    public boolean equals(DeviceNetworkState dnState){
        boolean result=false;
        if (dnState != null){
            result = this.relateTime == dnState.getRelateTime() &&
                     numberOfEntries == dnState.getNumberOfEntries();
            
            boolean listid = compareLinkListwithInt(dicoveryListIds,dnState.getDicoveryListIds());
            boolean listTimes = compareLinkListwithInt(dicoveryListTimes,dnState.getDicoveryListTimes());
            result = result && listid && listTimes;
        }
        return result;
    }
    
    public String toString(){
        // Sizes the buffer for about five characters per element over two lists: with 2 entries,
        // 100+5*2*2=120.
        StringBuffer result = new StringBuffer(100+5*(numberOfEntries)*2); /* aprox 5 digits.*/
        result.append("[DeviceNetworkState: relateTimes=");
        result.append(getRelateTime());
        result.append(" numberOfEntries=");
        result.append(getNumberOfEntries());
        result.append(" awareconSyncRate=");
        result.append(getAwareconSyncRate());
        result.append(" listIds=");
        result.append(printList(dicoveryListIds));
        result.append(" listTimes=");
        result.append(printList(dicoveryListTimes));
        result.append(" ]");
        return result.toString();
    }
    
    /**
     * Builds "(a,b)" by appending each item with a trailing comma and then cutting the last comma:
     * 4 and 6 give "(4,6," and then "(4,6)"; an empty list has no comma, so "(" becomes "()".
     */
    private String printList(LinkedList list){
        String result ="(";
        Iterator iter = list.iterator();
        while (iter.hasNext()){
            Integer next = (Integer)iter.next();
            result = result+ next.toString()+",";
        }
        int last = result.lastIndexOf(",");
        if (last > 0){
            result = result.substring(0,last);
        }
        result=result+")";
        return result;
    }
    
    /**
     * Creates a instance of Device Network State from a String
     * @param str
     * @return DeviceNetworkState.
     */
    public static DeviceNetworkState fromString(String str){
        DeviceNetworkState dns = new DeviceNetworkState();
        
        // Reverses toString by splitting on whitespace into tokens such as "relateTimes=3" and
        // looking each value up by keyword; a null string returns the undefined fresh instance.
        if (str != null){
	        StringTokenizer st = new StringTokenizer(str);
	        String[] tokens = new String[st.countTokens()];
	        int i =0;
	        while (st.hasMoreTokens()){
	            tokens[i]=st.nextToken();
	            i++;
	        }
	        
	        // Values pass through the validating setters, so a count of 300 in the text comes back
	        // as -1; a missing key reads as -1, which setAwareconSyncRate stores as is since it
	        // does no check.
	        dns.setRelateTime(getIntfromArray(tokens,"relateTimes"));
	        dns.setAwareconSyncRate(getIntfromArray(tokens,"awareconSyncRate"));
	        dns.setNumberOfEntries(getIntfromArray(tokens,"numberOfEntries"));
	        
	        // Each list is parsed on its own, so text with different id and time counts yields
	        // lists of different lengths.
	        dns.setDicoveryListIds(getListfromArray(tokens,"listIds"));
	        dns.setDicoveryListTimes(getListfromArray(tokens,"listTimes"));
        }
        return dns;
    }
    

	/**
	 * The lists are copied so later adds to the clone don't reach this instance; the Integer
	 * elements are shared, which is harmless since Integer is immutable. The setters keep the
	 * values unchanged because they were already validated.
	 */
	public Object clone() {
		DeviceNetworkState clone = new DeviceNetworkState();

		clone.setAwareconSyncRate(this.awareconSyncRate);

		clone.setDicoveryListIds((LinkedList) this.dicoveryListIds.clone());
		clone.setDicoveryListTimes((LinkedList) this.dicoveryListTimes.clone());

		clone.setNumberOfEntries(numberOfEntries);
		clone.setRelateTime(relateTime);

		return clone;
	}
    
    /**
     * Two empty lists are equal; otherwise both must be non-empty and of equal size, and every
     * pair must compare equal as Integer, so one empty and one non-empty list gives false.
     */
    private boolean compareLinkListwithInt(LinkedList list1, LinkedList list2){
        boolean result = false;
        Integer item1;
        Integer item2;
        
        if (list1.isEmpty()&&list2.isEmpty()){
            result = true;
        }
        else if(!list1.isEmpty() && !list2.isEmpty() && list1.size()==list2.size()){
            Iterator iter1 = list1.listIterator(); 
            Iterator iter2 = list2.listIterator();
            result = true;
            while(iter1.hasNext() && iter2.hasNext()){
                item1 = (Integer)iter1.next();
                item2 = (Integer)iter2.next();
                result = result && ( item1.compareTo(item2) ==0);
            }
        }else{
            result = false;
        }
        return result;
    }
    
    /**
     * For test purposes only!!!!!!!!!!!!!
     * @param args
     */
    public static void main(String[] args) {
        /* Test 
         * 1. set properties. 
         * 2. visualise
         * 3. test string creation.
         * 4. string creation, equality test
         */
        DeviceNetworkState dns = new DeviceNetworkState();
        logger.debug(dns);
        
        dns.setAwareconSyncRate(1);
        dns.setNumberOfEntries(2);
        dns.setRelateTime(3);
        
        /* add items to list */
        dns.addIdAndTimeToList(new Integer(4),new Integer(5));
        dns.addIdAndTimeToList(new Integer(6),new Integer(7));
        
        logger.debug(dns);
        
        /* Test from string creation.
            Test strings,...  *FIX do something with escape characters */
        String test1 ="[DeviceNetworkState: relateTimes=-1 numberOfEntries=-1 awareconSyncRate=0 listIds=() listTimes=() ]";
        String test2 = "[DeviceNetworkState: relateTimes=3 numberOfEntries=2 awareconSyncRate=1 listIds=(4,6) listTimes=(5,7) ]";
        
        /* create Device Network State from string */
        dns= DeviceNetworkState.fromString(test1);
        logger.debug(dns);;
        dns = DeviceNetworkState.fromString(test2);
        logger.debug(dns);;
    }
    
    /**
     * Every token containing keyword as a substring is read, so the last match wins; its text
     * after the final "=" is parsed, and "relateTimes=3" gives 3. With no match the result is -1,
     * and a non-numeric value makes parseInt throw NumberFormatException.
     */
    private static int getIntfromArray(String[] tokens, String keyword){
        int result = -1;
        if (keyword != null){
	        for(int i=0;i<tokens.length;i++){
	            if(tokens[i].indexOf(keyword)>= 0){
	                StringTokenizer st = new StringTokenizer(tokens[i],"=");
	                String number="";
	                while(st.hasMoreTokens()){
	                    number = st.nextToken();
	                }
	                result = Integer.parseInt(number);
	            }
	        }
        }
        return result;
    }
    
    /**
     * Uses the same keyword match; the value is read only if it has a "(" and a ")" after index 0.
     * "(4,6)" gives [4,6] and "()" gives an empty list, and several matching tokens all add into
     * one list.
     */
    private static LinkedList getListfromArray(String[] tokens, String keyword){
        LinkedList result = new LinkedList();
        StringTokenizer st;
        if (keyword != null){
        
	        for(int i=0;i<tokens.length;i++){
	            if(tokens[i].indexOf(keyword)>= 0){
	                st = new StringTokenizer(tokens[i],"=");
	                String list = "";
	                while(st.hasMoreTokens()){
	                    list = st.nextToken();
	                }
	                int openParentis = list.indexOf("(");
	                int closeParentis = list.indexOf(")");
	                
	                if (openParentis >=0 && closeParentis > 0){
	                    list= list.substring(openParentis+1,closeParentis);
	                    StringTokenizer items = new StringTokenizer(list,",");
	                    while(items.hasMoreTokens()){
	                        result.add(new Integer(items.nextToken()));
	                    }
	                }
	            }
	        }
        }
        return result;
    }
}
