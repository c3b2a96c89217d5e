/*
 * Provides a first-in first-out queue stored in a ring of fixed-size array blocks linked both
 * ways. put writes after the last filled slot and adds one block to the ring only when every block
 * is in use; get reads from the first block and, once it is drained, either unlinks it or leaves
 * it in the ring as a spare for later puts. Methods that change or walk the blocks synchronize on
 * the queue, and put notifies one thread blocked in waitObject.
 */
package net.prinerex.util;

public class Queue {
	private static final int DEFAULT_BLOCK_NUM = 1;
	private static final int DEFAULT_BLOCK_SIZE = 8;
	private static final int BLOCK_BUFFER_NUM = 1;
	
	public Queue() {

		this(DEFAULT_BLOCK_SIZE, DEFAULT_BLOCK_NUM);

	}
	
	public Queue(int initialCapacity) {

		this(initialCapacity, DEFAULT_BLOCK_NUM);

	}

	public Queue(int initialCapacity, int blockMinNum) {

		// Non-positive arguments fall back to the defaults, so a block always holds at least one
		// item and the ring has at least one block.
		this.blockSize = initialCapacity > 0 ? initialCapacity : DEFAULT_BLOCK_SIZE;
		this.minBlockNum = blockMinNum > 0 ? blockMinNum : DEFAULT_BLOCK_NUM;
		
		init();

	}

	private int minBlockNum = 0;
	private int blockSize = 0;
	private Block firstBlock = null;
	private Block lastBlock = null;
	private int firstBlockIndex = 0;
	private int lastBlockIndex = 0;
	private int total = 0;
	/**
	 * usedBlockNum counts blocks holding queued items; totalBlockNum counts all blocks in the
	 * ring, spares included.
	 */
	private int usedBlockNum = 0;
	private int totalBlockNum = 0;
	
	private synchronized void init() {
		
		firstBlock = null;
		lastBlock = null;
		firstBlockIndex = 0;
		lastBlockIndex = 0;
		total = 0;
		usedBlockNum = 0;
		totalBlockNum = 0;
		
		firstBlock = new Block(blockSize);
		lastBlock = firstBlock;
		totalBlockNum++;
		
		for(int i = 1; i < minBlockNum; i++) {
			lastBlock.next = new Block(blockSize);
			lastBlock.next.prev = lastBlock;
			lastBlock = lastBlock.next;
			totalBlockNum++;
		}
		
		// Closes the ring and moves lastBlock back to the start, so filling begins in the first
		// block.
		lastBlock.next = firstBlock;
		firstBlock.prev = lastBlock;
		lastBlock = firstBlock;
		
		usedBlockNum = 1;
		
		// Starts one before slot 0, since put increments the index before writing.
		lastBlockIndex = -1;
		
	}
	
	public synchronized void put(Object o) {
		lastBlockIndex++;
		// With blockSize 8, the ninth put moves the index from 7 to 8, so writing continues at
		// slot 0 of the next block.
		if (lastBlockIndex == blockSize) {
			// A new block is allocated only when no spare exists; otherwise the next block in the
			// ring is reused.
			if (usedBlockNum == totalBlockNum) {
				Block block = new Block(blockSize);
				block.next = lastBlock.next;
				block.prev = lastBlock;
				block.next.prev = block;
				lastBlock.next = block;
				totalBlockNum++;
			}
			lastBlockIndex = 0;
			lastBlock = lastBlock.next;
			usedBlockNum++;
		}
		lastBlock.items[lastBlockIndex] = o;
		total++;
		notify();
	}

	public synchronized Object get() {
			
		if ( isEmpty() ) return null;
		
		Object o = firstBlock.items[firstBlockIndex];
		firstBlockIndex++;

		if (firstBlockIndex == blockSize) {
			// The drained block is unlinked only while the ring is above its minimum size and a
			// spare block remains; otherwise it stays as a spare.
			if (totalBlockNum > minBlockNum && totalBlockNum -usedBlockNum >=1 ) {
				firstBlock.prev.next = firstBlock.next;
				firstBlock.next.prev = firstBlock.prev;
				totalBlockNum--;
			}
			firstBlock = firstBlock.next;
			firstBlockIndex = 0;
			usedBlockNum--;
		}
		total--;
		
		return o;
	}

	public synchronized Object peek() {

		if ( isEmpty() ) return null;
		return firstBlock.items[firstBlockIndex];

	}

	public synchronized Object waitObject() throws InterruptedException {

		while ( isEmpty() ) wait();
		// Called while still holding the lock, so no other get can take the item between the check
		// and this call.
		return get();

	}

	public boolean isEmpty() {

		return ( total == 0 ? true : false );

	}

	public int size() {

		return total;
		
	}

	public void clear() {
		
		init();
	}


	public synchronized String toString() {

		Block currentBlock = firstBlock;
		int currentIndex = firstBlockIndex;
		
		StringBuffer sb = new StringBuffer("Queue[");

		for (int i = 0; i < total; i++) {
			if (i != 0) sb.append(", ");

			// Walks the blocks in the same order as get without removing anything.
			sb.append(currentBlock.items[currentIndex++]);

			if (currentIndex == blockSize) {
				currentIndex = 0;
				currentBlock = currentBlock.next;
			}
		}

		sb.append(']');
		return sb.toString();

	}

	private static final class Block {
		private Block next;
		private Block prev;
		private Object[] items;
		Block(int size) {
			this.items = new Object[size];
		}
	}


}
