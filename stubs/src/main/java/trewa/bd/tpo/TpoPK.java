package trewa.bd.tpo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Stand-in for the Trewa library: a primary key held as a BigDecimal, equal by value.
 */
public class TpoPK implements Serializable {

	private static final long serialVersionUID = 1L;

	private BigDecimal pkVal;

	public TpoPK() {
	}

	public TpoPK(BigDecimal pkVal) {
		this.pkVal = pkVal;
	}

	public TpoPK(String pkVal) {
		this(new BigDecimal(pkVal));
	}

	public BigDecimal getPkVal() {
		return pkVal;
	}

	public void setPkVal(BigDecimal pkVal) {
		this.pkVal = pkVal;
	}

	@Override
	public boolean equals(Object otro) {
		if (!(otro instanceof TpoPK))
			return false;
		BigDecimal v = ((TpoPK) otro).pkVal;
		return pkVal == null ? v == null : v != null && pkVal.compareTo(v) == 0;
	}

	@Override
	public int hashCode() {
		return pkVal == null ? 0 : pkVal.stripTrailingZeros().hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(pkVal);
	}
}
