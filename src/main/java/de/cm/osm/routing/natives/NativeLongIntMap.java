package de.cm.osm.routing.natives;

import de.cm.osm.routing.statics.Utils;

import java.util.Arrays;

/**
 * Append-only long-to-int map held in parallel arrays; lookups scan linearly until optimize()
 * sorts the arrays for binary search.
 */
public class NativeLongIntMap {
	private long[] keys;
	private int[] values;
	private int size, capacity, growPlus;
	private boolean isOptimized;
	private int nullValue;

	public NativeLongIntMap() {
		// Starts with 1000 slots, grows by 1000, and returns 0 for missing keys.
		this(1000, 1000, 0);
	}

	public NativeLongIntMap(int capacity, int growPlus, int nullValue) {
		this.nullValue = nullValue;
		this.capacity = capacity;
		this.growPlus = growPlus;
		this.keys = new long[this.capacity];
		this.values = new int[this.capacity];
	}

	public void put(long k, int v) {
		// Any put invalidates the sorted order, so get falls back to a linear scan until
		// optimize() runs again.
		isOptimized = false;
		if (size == capacity) {
			// Grows linearly by growPlus; a growPlus of 0 leaves the capacity unchanged and the
			// next write throws.
			int newCapacity = capacity + growPlus;
			long[] newKeys = new long[newCapacity];
			int[] newValues = new int[newCapacity];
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

	public int get(long k) {
		if (isOptimized) {
			// Binary search only covers the first size entries, the used part of the arrays.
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
		// Used both for missing keys and for keys actually stored with this value.
		return nullValue;
	}

	public void optimize() {
		sort();
		compact();
		// Set only after sorting, since binary search on unsorted keys gives wrong answers.
		isOptimized = true;
	}

	private void compact() {
		// 12 bytes per entry (8 for the key, 4 for the value); this only prints a warning and
		// copies anyway.
		if (size * (8 + 4) > Utils.getMemoryAvailable()) {
			System.err.println("Not enough memory for compact!");
		}
		long[] newKeys = new long[size];
		int[] newValues = new int[size];
		System.arraycopy(keys, 0, newKeys, 0, size);
		System.arraycopy(values, 0, newValues, 0, size);
		keys = newKeys;
		values = newValues;
		// Trims the arrays to size, so the next put grows again by growPlus.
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
				// Swaps keys and values together so each value stays paired with its key.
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
		int vo = values[i];
		keys[i] = keys[j];
		values[i] = values[j];
		keys[j] = lo;
		values[j] = vo;
	}
}
