import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class BinImageReader {
	public Image current;
	private int sectionIndex = 0;
	private int[] offsets;
	private int position;

	private Image[] cache;
	private short[] cacheKeys;
	private short[] cacheAges;

	private int count = 0;
	private short capacity = 0;

	private DataInputStream stream;
	private char resourceKey;

	/**
	 * Opens the resource named by the single character. If maxIndex > 0, the first maxIndex
	 * entries are loaded into memory. If size > 0, that many images are cached.
	 */
	public BinImageReader(char resource, int maxIndex, int size)
			throws IOException {
		this.resourceKey = resource;
		this.sectionIndex = maxIndex;
		this.capacity = (short) size;

		// 读入索引
		stream = new DataInputStream("".getClass().getResourceAsStream(
				"/" + resource));
		readHeader();
		new StringBuffer().append("Bin Files ").append(resource).append(" OK")
				.toString();
	}

	private void readHeader() throws IOException {
		int i, dataLen;

		this.position = 0;

		count = stream.readUnsignedByte();

		// The header stores only the entry count's low byte. It is raised by 256 until it reaches
		// sectionIndex, so a byte of 44 with sectionIndex 300 gives 300.
		for (; count < this.sectionIndex; count += 256) {
		}

		offsets = new int[count + 1];
		
		for (i = 0; i <= count; i++) {
			offsets[i] = stream.readInt();
		}

		if (sectionIndex <= 0) {
			return;
		}

		// 全部读入文件
		dataLen = offsets[sectionIndex];
		// offsets[sectionIndex] is where entry sectionIndex begins, so rawData holds exactly
		// entries 0..sectionIndex-1.
		rawData = new byte[dataLen];
		stream.readFully(rawData);

		if (this.capacity > 0) {
			cache = new Image[this.capacity];

			// When capacity equals sectionIndex, each image has its own slot and no keys or ages
			// are needed.
			if (this.sectionIndex != this.capacity) {
				this.cacheKeys = new short[this.capacity];
				this.cacheAges = new short[this.capacity];
			}
			clearCache();
		}

		// Sequential reads continue after the entries already loaded into memory.
		this.position = sectionIndex;

	}

	// 关闭资源流
	public final void close() {
		try {
			stream.close();
		} catch (Exception ex) {
		}

		stream = null;
	}

	/**
	 * Each call counts as consuming one entry, so the next readNextImage uses the following offset
	 * pair.
	 */
	public final DataInputStream getStream() {
		this.position++;
		return this.stream;
	}

	public final Image readNextImage() {
		Image img = null;
		int nlen;
		byte[] buf;

		try {
			// A zero-length entry gives null but still advances position.
			if ((nlen = offsets[position + 1] - offsets[position]) > 0) {
				buf = new byte[nlen];
				stream.readFully(buf);
				img = Image.createImage(buf, 0, buf.length);
			}
			this.position++;

		} catch (Throwable ex) {
			// 未声明的受检异常原样抛出
			throw BinImageReader.<RuntimeException>sneakyThrow(ex);
		}
		return img;
	}

	public final void clearCache() {
		int i;
		this.current = null;

		if (this.capacity == this.sectionIndex) {
			for (i = 0; i < this.capacity; i++) {
				cache[i] = null;
			}
			return;
		}

		for (i = 0; i < this.capacity; i++) {
			this.cacheKeys[i] = -1;
			this.cacheAges[i] = (short) i;
			cache[i] = null;
		}
	}

	public final Image getImage(int idx) {
		if (this.sectionIndex == this.capacity) {
			if (cache[idx] == null) {
				cache[idx] = this.createImage(idx);
			}
			this.current = cache[idx];
			return current;
		}

		int nresult = -1, i;
		short age, ni;
		int n = idx;

		this.current = null;

		if (this.capacity > 0) {
			for (i = 0; i < this.capacity; i++) {
				// 已经有了缓存
				if (this.cacheKeys[i] == n) {
					nresult = i;
					break;
				}
			}

			if (nresult < 0) {
				// 找最老的一个
				nresult = 0;
				// Ages are always a permutation of 0..capacity-1. Slot 0 is the least recently
				// used and gets replaced.
				for (i = 0; i < this.capacity; i++) {
					if (this.cacheAges[i] == 0) {
						nresult = i;
						break;
					}
				}

				cache[nresult] = this.createImage(n);
				cacheKeys[nresult] = (short) n;
			}

			ni = (short) nresult;

			age = this.cacheAges[ni];
			// The used slot gets the highest age, and every slot above its old age moves down by
			// one. Ages [0,1,2] with slot 0 used become [2,0,1].
			this.cacheAges[ni] = (short) this.capacity;

			for (i = 0; i < this.capacity; i++) {
				if (this.cacheAges[i] > age) {
					this.cacheAges[i] -= 1;
				}
			}

			this.current = this.cache[ni];

		} else {
			this.current = this.createImage(n);
		}

		return this.current;
	}

	private byte[] rawData;

	/**
	 * Returns null for an empty entry or an image that fails to decode.
	 */
	private Image createImage(int n) {
		Image img = null;
		try {
			int offset = offsets[n];
			int nlen;
			if ((nlen = offsets[n + 1] - offsets[n]) == 0) {
				return null;
			}
			img = Image.createImage(this.rawData, offset, nlen);

		} catch (Exception ex) {
			new StringBuffer().append("ERR ").append(resourceKey).toString();
			new StringBuffer().append("createRawTemp @ ").append(n).toString();
		}
		return img;
	}

	/**
	 * Rethrows any Throwable, checked ones included, without declaring it.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
