package uk.ac.obtero.relate.core;

/**
 * The key of a device pair in tables: the id of the measuring device and the
 * id of its relatum, each 0 to 255.
 */
public class Key {

	private int id;

	private int relatum;

	/**
	 * @throws IllegalArgumentException if an id is outside 0 to 255
	 */
	public Key(int id, int relatum) {
		if (id < 0 || id > 255 || relatum < 0 || relatum > 255) {
			throw new IllegalArgumentException("ids must be 0 to 255: " + id
					+ ", " + relatum);
		}
		this.id = id;
		this.relatum = relatum;
	}

	public int getId() {
		return id;
	}

	public int getRelatum() {
		return relatum;
	}

	public boolean hasId(int id) {
		return this.id == id;
	}

	public boolean hasRelatum(int relatum) {
		return this.relatum == relatum;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Key)) {
			return false;
		}
		Key k = (Key) o;
		return k.id == id && k.relatum == relatum;
	}

	public int hashCode() {
		return id * 1000 + relatum;
	}

	public String toString() {
		return "Key(" + id + ", " + relatum + ")";
	}
}
