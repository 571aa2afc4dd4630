package de.cm.osm.routing.natives;

import de.cm.osm.routing.statics.Utils;

import java.util.Arrays;

/**
 * Same layout as NativeLongIntMap, but with long values.
 */
public class NativeLongLongMap {
	private long[] keys;
	private long[] values;
	private int size, capacity, growPlus;
	private boolean isOptimized;
	private long nullValue;

	public NativeLongLongMap() {
		// Starts with 1000 slots, grows by 1000, and returns 0L for missing keys.
		this(1000, 1000, 0L);
	}

	public NativeLongLongMap(int capacity, int growPlus, long nullValue) {
		this.nullValue = nullValue;
		this.capacity = capacity;
		this.growPlus = growPlus;
		this.keys = new long[this.capacity];
		this.values = new long[this.capacity];
	}

	public void put(long k, long v) {
		// Any put invalidates the sorted order, so get falls back to a linear scan.
		isOptimized = false;
		if (size == capacity) {
			// Grows linearly by growPlus; a growPlus of 0 makes the next write past capacity
			// throw.
			int newCapacity = capacity + growPlus;
			long[] newKeys = new long[newCapacity];
			long[] newValues = new long[newCapacity];
			System.arraycopy(keys, 0, newKeys, 0, keys.length);
			System.arraycopy(values, 0, newValues, 0, values.length);
			keys = newKeys;
			values = newValues;
			capacity = newCapacity;
		}
		// Duplicate keys are not merged; both entries are kept.
		keys[size] = k;
		values[size] = v;
		size++;
	}

	public long get(long k) {
		if (isOptimized) {
			// Binary search only covers the first size entries.
			int pos = Arrays.binarySearch(keys, 0, size, k);
			if (pos >= 0) {
				return values[pos];
			}
		} else {
			for (int i = 0; i < size; i++) {
				if (keys[i] == k) {
					return values[i];
				}
			}
		}
		// Used both for missing keys and for keys stored with this value.
		return nullValue;
	}

	public void optimize() {
		sort();
		compact();
		// Set only after sorting, so binary search sees ordered keys.
		isOptimized = true;
	}

	private void compact() {
		// 16 bytes per entry (8 for the key, 8 for the value); this only prints a warning and
		// copies anyway.
		if (size * (8 + 8) > Utils.getMemoryAvailable()) {
			System.err.println("Not enough memory for compact!");
		}
		long[] newKeys = new long[size];
		long[] newValues = new long[size];
		System.arraycopy(keys, 0, newKeys, 0, size);
		System.arraycopy(values, 0, newValues, 0, size);
		keys = newKeys;
		values = newValues;
		capacity = size;
	}

	private void sort() {
		// An empty map has nothing to sort, and quicksort would read keys[0] as the pivot.
		if (size > 0)
			quicksort(0, size - 1);

	}

	private void quicksort(int low, int high) {
		int i = low, j = high;
		// Get the pivot element from the middle of the list
		long pivot = keys[low + (high - low) / 2];
		// Divide into two lists
		while (i <= j) {
			// If the current value from the left list is smaller then the
			// pivot
			// element then get the next element from the left list
			while (keys[i] < pivot) {
				i++;
			}
			// If the current value from the right list is larger then the
			// pivot
			// element then get the next element from the right list
			while (keys[j] > pivot) {
				j--;
			}
			// If we have found a values in the left list which is smaller
			// then
			// the pivot value and if we have found a value in the right list
			// which is larger then the pivot value, then we exchange the
			// values.
			// As we are done we can increase i and j
			if (i <= j) {
				// Swaps keys and values together so pairs stay aligned.
				swap(i, j);
				i++;
				j--;
			}
		}
		// Recursion
		if (low < j)
			quicksort(low, j);
		if (i < high)
			quicksort(i, high);
	}

	private void swap(int i, int j) {
		long lo = keys[i];
		long vo = values[i];
		keys[i] = keys[j];
		values[i] = values[j];
		keys[j] = lo;
		values[j] = vo;
	}

}
