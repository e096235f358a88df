package remote.orb;

import java.io.Serializable;

import lane.net.LaneAddress;
import onix.util.NullSafe;

/**
 * Address of an object: the lane of the broker that holds it and its bind name.
 */
public class ObjectURL implements Serializable{
	private LaneAddress laneAddress;
	private final String bindName;
	public ObjectURL(LaneAddress laneAddress,String bindName){
		this.laneAddress=laneAddress;
		this.bindName=bindName;
	}
	/**
	 * @param point "host:port" of the broker's LaneManager, whose broker is bound as "_ORB_"
	 */
	public ObjectURL(String point,String bindName){
		this(new LaneAddress(point,"_ORB_"),bindName);
	}
	public LaneAddress getLaneAddress(){
		return laneAddress;
	}
	/**
	 * This changes the hash code, so the address should not be changed while the instance is a key
	 * in a hash map or set.
	 */
	public void setLaneAddress(LaneAddress laneAddress){
		this.laneAddress=laneAddress;
	}
	public String getBindName(){
		return bindName;
	}
	public boolean equals(Object obj){
		if(!(obj instanceof ObjectURL)){
			return false;
		}
		ObjectURL other=(ObjectURL)obj;
		return NullSafe.equal(laneAddress,other.laneAddress)&&NullSafe.equal(bindName,other.bindName);
	}
	public int hashCode(){
		return (laneAddress==null?0:laneAddress.hashCode())*31+(bindName==null?0:bindName.hashCode());
	}
	public String toString(){
		return "orb://"+laneAddress+"#"+bindName;
	}
}
