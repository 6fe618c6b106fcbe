/*
 * Keeps a bounded set of string-keyed values in a list ordered from oldest to most recently
 * written. Adding a new key when the list is full drops index 0. Re-adding an existing key moves
 * it to the end with the new value. Lookups scan linearly and don't change the order, so only
 * writes refresh an entry's place.
 */
package com.obladex.prometheus.services;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class DataCache<T> {

	/**
	 * Holds one key-value pair; keys are unique within the list because addEntry removes any match
	 * before appending.
	 */
	private class CacheEntry<E> {

		public String key;
		public E value;
		
		public CacheEntry(String key, E value)
		{
			this.key = key;
			this.value = value;
		}
	}
	
	private static final int CACHE_SIZE_DEFAULT = 50;
	private static final int NOT_FOUND_INDEX = -1;
	
	private List<CacheEntry<T>> entries = new ArrayList<CacheEntry<T>>();
	private int maxElements;
	
	/**
	 * A size of zero or less falls back to 50.
	 */
	public DataCache(int size)
	{
		this.maxElements = size;
		if(this.maxElements<=0)
		{
			this.maxElements = CACHE_SIZE_DEFAULT;
		}
	}
	
	public DataCache()
	{
		this.maxElements = CACHE_SIZE_DEFAULT;
	}
	
	public boolean addEntry(String key, T value)
	{
		boolean result = false;
		// Null keys or values are rejected with false, so getEntry's null result always means the
		// key is absent.
		if(key==null || value==null)
		{
			result = false;
		}
		else
		{
			int foundIndex = NOT_FOUND_INDEX;
			
			for(int index = 0; index < entries.size(); index++)
			{
				if(key.equals(entries.get(index).key))
				{
					foundIndex = index;
					break;
				}
			}
			
			if(foundIndex==NOT_FOUND_INDEX)
			{
				// Eviction happens once the size reaches maxElements, so the list
				// settles at maxElements entries.
				if(entries.size()>=maxElements)
				{
					entries.remove(0);
				}
				
				entries.add(new CacheEntry<T>(key,value));
			}
			else
			{
				// The old entry is removed before the new one is appended, so an update never
				// triggers eviction.
				entries.remove(foundIndex);
				entries.add(new CacheEntry<T>(key,value));
			}
			
			result = true;
		}
		return result;
	}
	
	public void clear(){
		entries.clear();
	}
	
	public T getEntry(String key)
	{
		T result = null;
		for(int index = 0; index < entries.size(); index++)
		{
			CacheEntry<T> entry = entries.get(index);
			// A null key passed in never matches, because equals(null) is false.
			if(entry.key!=null && entry.key.equals(key))
			{
				result = entry.value;
				break;
			}
		}
		return result;
	}
	
	public void remove(String key) {
		// Null or empty keys are ignored.
		if (TextUtils.isEmpty(key)) return;
		for (CacheEntry<T> entity: entries) {
			if (key.equals(entity.key)) {
				entries.remove(entity);
				// Breaking right after removing avoids advancing the for-each iterator over a
				// modified list, which would throw ConcurrentModificationException.
				break;
			}
		}
	}
}
