import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class BinImageReader {
	public Image current;
	private int preloadCount = 0;
	private int[] offsets;
	private int position;

	private Image[] cache;
	private short[] cacheKeys;
	private short[] cacheAges;

	private int count = 0;
	private short capacity = 0;

	private DataInputStream stream;

	/**
	 * Opens the resource named by the single character. If preloadCount > 0, the first
	 * preloadCount entries are loaded into memory. If size > 0, that many images are cached.
	 */
	public BinImageReader(char resource, int preloadCount, int size)
			throws IOException {
		this.preloadCount = preloadCount;
		this.capacity = (short) size;

		// 读入索引
		stream = new DataInputStream("".getClass().getResourceAsStream(
				"/" + resource));
		readHeader();
	}

	private void readHeader() throws IOException {
		int i, dataLen;

		this.position = 0;

		count = stream.readUnsignedByte();

		// The header stores only the entry count's low byte. It is raised by 256 until it reaches
		// preloadCount, so a byte of 44 with preloadCount 300 gives 300.
		for (; count < this.preloadCount; count += 256) {
		}

		offsets = new int[count + 1];
		
		for (i = 0; i <= count; i++) {
			offsets[i] = stream.readInt();
		}

		if (preloadCount <= 0) {
			return;
		}

		// 全部读入文件
		dataLen = offsets[preloadCount];
		// offsets[preloadCount] is where entry preloadCount begins, so rawData holds exactly
		// entries 0..preloadCount-1.
		rawData = new byte[dataLen];
		stream.readFully(rawData);

		if (this.capacity > 0) {
			cache = new Image[this.capacity];

			// When capacity equals preloadCount, each image has its own slot and no keys or ages
			// are needed.
			if (this.preloadCount != this.capacity) {
				this.cacheKeys = new short[this.capacity];
				this.cacheAges = new short[this.capacity];
			}
			clearCache();
		}

		// Sequential reads continue after the entries already loaded into memory.
		this.position = preloadCount;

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
		int length;
		byte[] buf;

		try {
			// A zero-length entry gives null but still advances position.
			if ((length = offsets[position + 1] - offsets[position]) > 0) {
				buf = new byte[length];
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

		if (this.capacity == this.preloadCount) {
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
		if (this.preloadCount == this.capacity) {
			if (cache[idx] == null) {
				cache[idx] = this.createImage(idx);
			}
			this.current = cache[idx];
			return current;
		}

		int slot = -1, i;
		short age;

		this.current = null;

		if (this.capacity > 0) {
			for (i = 0; i < this.capacity; i++) {
				// 已经有了缓存
				if (this.cacheKeys[i] == idx) {
					slot = i;
					break;
				}
			}

			if (slot < 0) {
				// 找最老的一个
				slot = 0;
				// Ages are always a permutation of 0..capacity-1. Slot 0 is the least recently
				// used and gets replaced.
				for (i = 0; i < this.capacity; i++) {
					if (this.cacheAges[i] == 0) {
						slot = i;
						break;
					}
				}

				cache[slot] = this.createImage(idx);
				cacheKeys[slot] = (short) idx;
			}

			age = this.cacheAges[slot];
			// The used slot gets the highest age, and every slot above its old age moves down by
			// one. Ages [0,1,2] with slot 0 used become [2,0,1].
			this.cacheAges[slot] = (short) this.capacity;

			for (i = 0; i < this.capacity; i++) {
				if (this.cacheAges[i] > age) {
					this.cacheAges[i] -= 1;
				}
			}

			this.current = this.cache[slot];

		} else {
			this.current = this.createImage(idx);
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
			int length;
			if ((length = offsets[n + 1] - offsets[n]) == 0) {
				return null;
			}
			img = Image.createImage(this.rawData, offset, length);

		} catch (Exception ex) {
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
