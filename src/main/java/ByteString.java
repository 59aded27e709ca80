/**
 * Zero-terminated byte string.
 */
public final class ByteString {
	public byte[] data;

	public final boolean equals(Object obj) {
		if (obj instanceof ByteString) {
			return contentEquals((ByteString)obj);
		}
		return false;
	}

	public final void setData(byte[] buffer, int offset, int len) {
		data = null;
		data = new byte[len + 1];
		Skater.copyBytes(data, buffer, 0, offset, len);
		data[data.length - 1] = 0;
	}

	public ByteString() {
		setData(new byte[]{(byte)0}, 0, 0);
	}

	public ByteString(byte[] buffer) {
		setData(buffer, 0, Skater.strlen(buffer));
	}

	public ByteString(ByteString theString) {
		setData(theString.data, 0, Skater.strlen(theString.data));
	}

	private ByteString(ByteString theString, int offset, int len) {
		setData(theString.data, offset, len);
	}

	public ByteString(int integer) {
		byte[] buffer = new byte[16];
		int n = Skater.formatInt(buffer, integer);

		setData(buffer, n, buffer.length - n);
	}

	public ByteString(short integer) {
		byte[] buffer = new byte[16];
		int n = Skater.formatShort(buffer, integer);

		setData(buffer, n, buffer.length - n);
	}

	public ByteString(byte integer) {
		byte[] buffer = new byte[16];
		int n = Skater.formatByte(buffer, integer);

		setData(buffer, n, buffer.length - n);
	}

	public final ByteString append(byte[] buffer) {
		int n, m;
		n = Skater.strlen(this.data);
		m = Skater.strlen(buffer);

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
				do {
					dst[_iter_] = src[_iter_];
				} while (src[_iter_++] != 0);
			}
		}

		{
			Skater.copyBytes(data, buffer, Skater.strlen(data), 0, Skater.strlen(buffer) + 1);
		}
		return this;
	}

	public final ByteString set(ByteString byteString) {
		setData(byteString.data, 0, Skater.strlen(byteString.data));
		return this;
	}

	public final ByteString concat(byte[] buffer) {
		ByteString result;
		result = new ByteString(this.data);

		result.append(buffer);
		return result;
	}

	/** Compares the contents up to the terminator. */
	public final boolean contentEquals(ByteString b) {
		int i_;

		i_ = Skater.strlen(this.data);

		if (Skater.strlen(b.data) != i_) {
			return false;
		}

		for (int i = 0; i < i_; ++i) {
			if (data[i] != b.data[i]) {
				return false;
			}
		}

		return true;
	}

	/** Offset, with automatic end length, if out of defined range */
	public final ByteString substring(int offset, int len) {
		int len_ = Skater.strlen(data);

		if (offset >= len_) {
			return new ByteString();
		}

		{
			int a = len_ - offset;

			if (len < 0 || len > a) {
				len = a;
			}
		}

		return new ByteString(this, offset, len);
	}
}
