/**
 * Zero-terminated byte string.
 */
public final class BinaryValue {
	/**
	 * Holds the bytes up to a zero terminator; after append the array can be longer than its
	 * content.
	 */
	public byte[] data;

	public final boolean equals(Object obj) {
		if (obj instanceof BinaryValue) {
			return contentEquals((BinaryValue)obj);
		}
		return false;
	}

	public final void setData(byte[] buffer, int offset, int len) {
		data = null;
		// One extra byte so the terminator always fits; the next line writes it whatever the copy
		// stopped at.
		data = new byte[len + 1];
		TrickState.copyUntilZero(data, buffer, 0, offset, len);
		data[data.length - 1] = 0;
	}

	public BinaryValue() {
		setData(new byte[]{(byte)0}, 0, 0);
	}

	public BinaryValue(byte[] buffer) {
		setData(buffer, 0, TrickState.zeroTerminatedLength(buffer));
	}

	public BinaryValue(BinaryValue theString) {
		setData(theString.data, 0, TrickState.zeroTerminatedLength(theString.data));
	}

	private BinaryValue(BinaryValue theString, int offset, int len) {
		setData(theString.data, offset, len);
	}

	public BinaryValue(int integer) {
		byte[] buffer = new byte[16];
		int n = TrickState.writeDecimal(buffer, integer);

		// The text taken runs from the offset writeDecimal returns to the end of the 16-byte
		// buffer.
		setData(buffer, n, buffer.length - n);
	}

	public BinaryValue(short integer) {
		byte[] buffer = new byte[16];
		int n = TrickState.writeDecimal(buffer, integer);

		setData(buffer, n, buffer.length - n);
	}

	public BinaryValue(byte integer) {
		byte[] buffer = new byte[16];
		int n = TrickState.writeDecimal(buffer, integer);

		setData(buffer, n, buffer.length - n);
	}

	public final BinaryValue append(byte[] buffer) {
		int n, m;
		n = TrickState.zeroTerminatedLength(this.data);
		m = TrickState.zeroTerminatedLength(buffer);

		// Both contents plus one terminator. Example: n=5 and m=4 need 10 bytes, so the new array
		// has ((10>>3)+1)<<3 = 16; an exact 16 would grow to 24.
		if (n + m + 1 > this.data.length) {
			byte[] temp = this.data;

			// grow to the next multiple of 8
			this.data = new byte[((((n + m + 1) >> 3) + 1) << 3)];
			{
				byte[] src, dst;
				int _iter_;

				src = temp;
				dst = this.data;
				_iter_ = 0;
				// Copies the old content together with its terminator.
				do {
					dst[_iter_] = src[_iter_];
				} while (src[_iter_++] != 0);
			}
		}

		{
			// Writes at the end of the current content, passing m+1 so the buffer's terminator is
			// copied too.
			TrickState.copyUntilZero(data, buffer, TrickState.zeroTerminatedLength(data), 0, TrickState.zeroTerminatedLength(buffer) + 1);
		}
		return this;
	}

	public final BinaryValue set(BinaryValue byteString) {
		setData(byteString.data, 0, TrickState.zeroTerminatedLength(byteString.data));
		return this;
	}

	public final BinaryValue concat(byte[] buffer) {
		BinaryValue result;
		// Works on a copy, so this string is left unchanged.
		result = new BinaryValue(this.data);

		result.append(buffer);
		return result;
	}

	/** Compares the contents up to the terminator. */
	public final boolean contentEquals(BinaryValue b) {
		int i_;

		i_ = TrickState.zeroTerminatedLength(this.data);

		if (TrickState.zeroTerminatedLength(b.data) != i_) {
			return false;
		}

		// The lengths already match, so only bytes before the terminator are compared.
		for (int i = 0; i < i_; ++i) {
			if (data[i] != b.data[i]) {
				return false;
			}
		}

		return true;
	}

	/** Offset, with automatic end length, if out of defined range */
	public final BinaryValue substring(int offset, int len) {
		int len_ = TrickState.zeroTerminatedLength(data);

		// An offset at or past the end gives an empty string.
		if (offset >= len_) {
			return new BinaryValue();
		}

		{
			int a = len_ - offset;

			// A negative or too long len is cut to the rest: length 5, offset 2, len 10 gives 3.
			if (len < 0 || len > a) {
				len = a;
			}
		}

		return new BinaryValue(this, offset, len);
	}
}
