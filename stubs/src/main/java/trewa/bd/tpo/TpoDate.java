package trewa.bd.tpo;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Stand-in for the Trewa library: a date and time value, possibly empty.
 */
public class TpoDate implements Serializable {

	private static final long serialVersionUID = 1L;

	private Timestamp dateVal;

	public TpoDate() {
	}

	public TpoDate(long milisegundos) {
		this(new Timestamp(milisegundos));
	}

	public TpoDate(Timestamp dateVal) {
		this.dateVal = dateVal;
	}

	public Timestamp getDateVal() {
		return dateVal;
	}

	public void setDateVal(Timestamp dateVal) {
		this.dateVal = dateVal;
	}

	@Override
	public String toString() {
		return String.valueOf(dateVal);
	}
}
