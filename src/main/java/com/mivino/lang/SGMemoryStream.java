/*
 * Byte stream over memory with two modes: read-only over a caller's array (load true), or a write
 * buffer that grows in whole blocks. One init call sets the mode, and isInit makes any later init
 * call do nothing. copyBuffer does the bounds check, the growth and the copy for each transfer.
 */
package com.mivino.lang;

import com.mivino.util.SGAssert;

import java.io.IOException;

public class SGMemoryStream extends SGByteStream {
	
	private static final int SK_MEMORY_STREAM_MEMPAGESIZE = 2048;
	
	protected int blockSize = 0;
	protected boolean isInit = false;	// 初始化标识
	
	public SGMemoryStream() {
		isInit = false;
	}
	
	public SGMemoryStream(byte[] buf, int pos, int len, boolean bLoad) {
		SGAssert.isTrue(bLoad);
		isInit = false;
		// 只读流
		if (bLoad) {
			init(buf, pos, len, bLoad);
		}
	}
	
    /**
     * 初始化
     */
	public void init() {
		init(SK_MEMORY_STREAM_MEMPAGESIZE, false);
	}

	/**
	 * 初始化
	 * 
	 * @param blockSize 可增长写缓趁的最小增长大小
	 */
	public void init(int blockSize, boolean bLoad) {
		// 可增长写缓趁流
		SGAssert.isTrue(!bLoad);
		SGAssert.isTrue(blockSize > 0);
		if (!isInit) {	// 仅初始化一次流缓资
            // the block size
			this.blockSize = blockSize;
			this.load = bLoad;
			isInit = true;
			reallocBlockBuf(1);
		}
	}

	/**
	 * 初始化
	 * @param b    外部buffer
	 * @param pos  在buffer中offset
	 * @param len  buffer的长度
	 */
	@Override
	public void init(byte[] b, int pos, int len, boolean bLoad) {
		SGAssert.isTrue(bLoad);
		// A null array or a length of zero or less leaves the stream uninitialized, so a later
		// init can still succeed.
		if (!isInit && b != null && len > 0) {
            isInit = true;
            
            this.streambuf = b;
            this.streamoff = pos;
            this.curpos = 0; // cur point at offset zero.
            this.buflen = len; // buffer length
            this.load = bLoad;
            this.blockSize = 0;
        }
	}
	
	/**
	 * 另行考虑该函数。继承类不必调用该函数
	 */
	@Override
	protected void checkBuffer(int lNewPos, int lSize) throws IOException {
		// 检查缓冲区
        if (load && (lNewPos < 0 || lNewPos + lSize > buflen)){
            throw new IOException(load?"ERROR_READ_BUF":"ERROR_WRITE_BUF");
        }
	}
	
	/**
	 * 另行考虑该函数。继承类不必调用该函数，因其没有处理问题
	 */
	@Override
	protected void copyBuffer(int lOffset, int lSize, byte[] b, int pos) {
		int lNewPos = curpos + lOffset;
		try {
			checkBuffer(lNewPos, lSize);
		} catch (IOException e2) {	// 错误操作，抛出异常
			// Range errors come out as an unchecked IndexOutOfBoundsException, since this method
			// declares no checked exception.
			throw new IndexOutOfBoundsException(e2.getMessage());
		}

		if(isStoring()){
			if (lNewPos + lSize > buflen) {	// 空间不够
				// Counts the blocks needed to hold lNewPos + lSize with room to spare. With
				// blockSize 2048, position 2000 and 100 bytes: (100 + 2000 + 2048) / 2048 = 2
				// blocks, 4096 bytes.
				int count = (lSize + lNewPos + blockSize) / blockSize;
				reallocBlockBuf(count);
			}
		}
		
		// 复制数据并跳过相应长度
		curpos = lNewPos + lSize;
		
		// A null target only moves the position, which serves as a skip.
		if (b == null) return;	// 直接返回
		
		if(load){
			System.arraycopy(streambuf, streamoff + lNewPos, b, pos, lSize);
		} else {
			if (streambuf != null)
				System.arraycopy(b, pos, streambuf, streamoff + lNewPos, lSize);
		}
	}
	
	protected boolean reallocBlockBuf(int blockCount) {
		if (!load) {
			byte[] newBlock = new byte[blockSize * blockCount];
			if (streambuf != null) {
				// Only the bytes before the current position are carried over, and the new array
				// starts at offset 0.
				System.arraycopy(streambuf, streamoff, newBlock, 0, curpos);
			}
			streamoff = 0;
			buflen = blockSize * blockCount;
			streambuf = newBlock;
			return true;
		} else {
			return false;
		}
	}
	
}
