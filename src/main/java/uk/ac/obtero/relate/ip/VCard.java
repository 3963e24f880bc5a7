package uk.ac.obtero.relate.ip;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;

/**
 * User specific business card containing its IP address and VCF contact
 * details.
 */
public class VCard implements Serializable {

	/** VM identifier */
	private static final long serialVersionUID = 1L;

	private String firstname;

	private String lastName;

	private String email;

	private String mobilPhone;

	private String landLine;

	private String street;

	private String zip;

	private String city;

	private String state;

	private String country;

	/**
	 * Default constructor.
	 * 
	 */
	public VCard() {
	}

	/*
	 * ============================================================
	 * Accessors
	 * ============================================================
	 */
	/**
	 * @return Returns the firstname.
	 */
	public String getFirstName() {
		if (firstname == null) {
			return "";
		}
		return firstname;
	}

	/**
	 * @param name
	 *            The firstname to set.
	 */
	public void setFirstName(String name) {
		this.firstname = name;
	}

	/**
	 * @return Returns the lastName.
	 */
	public String getLastName() {
		if (lastName == null) {
			return "";
		}
		return lastName;
	}

	/**
	 * @param name
	 *            The lastName to set.
	 */
	public void setLastName(String name) {
		this.lastName = name;
	}

	/**
	 * @return Returns the email.
	 */
	public String getEmail() {
		if (email == null) {
			return "";
		}
		return email;
	}

	/**
	 * @param e
	 *            The email to set.
	 */
	public void setEmail(String e) {
		this.email = e;
	}

	/**
	 * @return Returns the mobile.
	 */
	public String getMobilePhone() {
		if (mobilPhone == null) {
			return "";
		}
		return mobilPhone;
	}

	/**
	 * @param mobile
	 *            The mobile to set.
	 */
	public void setMobilePhone(String mobile) {
		this.mobilPhone = mobile;
	}

	/**
	 * @return Returns the phone.
	 */
	public String getLandLine() {
		if (landLine == null) {
			return "";
		}
		return landLine;
	}

	/**
	 * @param line
	 *            The phone to set.
	 */
	public void setLandLine(String line) {
		this.landLine = line;
	}

	/**
	 * @param s
	 *            The street to set.
	 */
	public void setStreet(String s) {
		this.street = s;
	}

	/**
	 * @return Returns the street.
	 */
	public String getStreet() {
		if (street == null) {
			return "";
		}
		return street;
	}

	/**
	 * @param zip
	 *            The zip to set.
	 */
	public void setZip(String zip) {
		this.zip = zip;
	}

	/**
	 * @return Returns the zip.
	 */
	public String getZip() {
		if (zip == null) {
			return "";
		}
		return zip;
	}

	/**
	 * @param c
	 *            The city to set.
	 */
	public void setCity(String c) {
		this.city = c;
	}

	/**
	 * @return Returns the city.
	 */
	public String getCity() {
		if (city == null) {
			return "";
		}
		return city;
	}

	/**
	 * @param s
	 *            The state to set.
	 */
	public void setState(String s) {
		this.state = s;
	}

	/**
	 * @return Returns the state.
	 */
	public String getState() {
		if (state == null) {
			return "";
		}
		return state;
	}

	/**
	 * @param c
	 *            The country to set.
	 */
	public void setCountry(String c) {
		this.country = c;
	}

	/**
	 * @return Returns the country.
	 */
	public String getCountry() {
		if (country == null) {
			return "";
		}
		return country;
	}

	/**
	 * Creates a VCF file from this VCard object. The resulting file is named
	 * <i>FirstName LastName vcard.vcf</i>.
	 * 
	 * @param path
	 *            the destination path (without file name). If it is
	 *            <code>null</code>, nothing is written.
	 * @return true in case of success, false otherwise
	 */
	public boolean writeVCardToDisk(String path) {

		if (path == null)
			return false;

		
		String filename = new StringBuffer(getFirstName()).append(" ").append(getLastName()).append(" vcard.vcf").toString();
		File file = new File(new StringBuffer(path).append(filename).toString());
		try (FileOutputStream fos = new FileOutputStream(file)) {
			String toWrite = "BEGIN:VCARD\n";
			fos.write(toWrite.getBytes());
			toWrite = "VERSION:3.0\n";
			fos.write(toWrite.getBytes());
			toWrite = new StringBuffer("N:").append(getLastName()).append(";").append(getFirstName()).append(";;;\n").toString();
			fos.write(toWrite.getBytes());
			toWrite =  new StringBuffer("FN:").append(getFirstName()).append(" ").append(getLastName()).append("\n").toString();
			fos.write(toWrite.getBytes());
			toWrite = new StringBuffer("EMAIL;type=INTERNET;type=HOME;type=pref:").append(getEmail()).append("\n").toString();
			fos.write(toWrite.getBytes());
			toWrite = new StringBuffer("TEL;type=CELL:").append(getMobilePhone()).append("\n").toString();
			fos.write(toWrite.getBytes());
			toWrite = new StringBuffer("TEL;type=HOME;type=pref:").append(getLandLine()).append("\n").toString();
			fos.write(toWrite.getBytes());
			toWrite = new StringBuffer("item1.ADR;type=WORK;type=pref:;;")
					.append(getStreet()).append(";").append(getCity()).append(";").append(getState()).append(";").append(getZip()).append(";").append(getCountry()).append("\n").toString();
			fos.write(toWrite.getBytes());
			toWrite = "item1.X-ABADR:us\n";
			fos.write(toWrite.getBytes());
			toWrite = "X-ABUID:484B5850-F5C6-4D73-ABEA-18547583581B\\:ABPerson\n";
			fos.write(toWrite.getBytes());
			toWrite = "END:VCARD\n";
			fos.write(toWrite.getBytes());

			fos.close();
			return true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {	
		}
		return false;
	}

	
	private int id = -1;
	
	private int type;
	private int side;
	
	private InetAddress ip;
	
	/**
	 * @return Returns the id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id The id to set.
	 */
	public void setId(int id) {
			this.id = id;
	}

	public String toString(){
		String result="";
		result = new StringBuffer(result).append("Vcard for ID [").append(getId()).append("]: Name=(").append(getFirstName()).append(", ").
			append(getLastName()).append("), ").append("Address=(").append(getStreet()).append(", ").append(getCity()).append(", ").
			append(getZip()).append(", ").append(getState()).append(", ").
			append(getCountry()).append(") ").append("email=").append(getEmail()).append(" mobile=").append(getMobilePhone()).toString();		
		return result;
	}

	/**
	 * @return Returns the type.
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param t The type to set.
	 */
	public void setType(int t) {
		this.type = t;
	}
	
	/**
	 * @return Returns the side.
	 */
	public int getSide() {
		return side;
	}

	/**
	 * @param s The side to set.
	 */
	public void setSide(int s) {
		this.side = s;
	}

	/**
	 * @param address The ip to set.
	 */
	public void setIP(InetAddress address) {
		this.ip = address;
	}

	/**
	 * @return Returns the ip.
	 */
	public InetAddress getIP() {
		return ip;
	}
}
