/*
 * Keeps loaded resources in an array sorted by resource id, looked up by binary search, and
 * decides which ones to wait on or to free when memory is tight. Adds insert in place and unloads
 * shift the tail left, so the slots below the count stay sorted and non-null. The methods that
 * change the array are synchronized on the list. Unloading releases a resource and can report it
 * to the ReactorController given at construction. freeLeastUsedResource scores idle resources and
 * unloads the lowest scorer, while getStatus prints the same filters and scores without freeing
 * anything.
 */
package com.dorvovik;

public class MidpResourceList {

	/**
	 * Starting capacity; addResource doubles it each time the array fills, so 32 slots become 64
	 * on the 33rd distinct add.
	 */
	public static final int INITIAL_ARRAY_SIZE=32;
	private MidpResource[] resourceStoreArray;
	/**
	 * Number of occupied slots; entries from 0 up to this count are sorted by id, and every slot
	 * from the count up to the capacity holds null.
	 */
	private int loadedResourceCount;
    private ReactorController reactorController;
    /**
     * Window in milliseconds; shouldWaitOn stops waiting on a pending load whose load time is
     * older than this.
     */
    private static final long LOADING_TIMEOUT = 30000;

    /**
     * Age and idle thresholds, compared with differences of ReactorController.currentTimeMillis();
     * freeLeastUsedResource never picks a resource loaded or used within the last 5000 of these
     * units.
     */
    public static final int UNLOAD_MIN_USED_TIME = 5000;
    public static final int UNLOAD_MIN_LOADED_TIME = 5000;
    /**
     * Compared with the data count summed over all loaded resources, skipped ones included; below
     * it freeLeastUsedResource frees nothing.
     */
    public static final int UNLOAD_ALWAYS_ALLOWED_SIZE = 20000;

	public MidpResourceList(ReactorController reacCon) {
        reactorController = reacCon;
		loadedResourceCount = 0;
		resourceStoreArray = new MidpResource[INITIAL_ARRAY_SIZE];
	}
	
	/**
	 * Searches the occupied slots by id and returns the index on a hit, otherwise -(insertionPoint
	 * + 1), so a miss is negative even at insertion point 0. With ids "a" and "c" and key "b", low
	 * ends at 1 and the result is -2.
	 */
	private int resourceSearch(final String resId) {
		
		int low = 0;
		int high = loadedResourceCount - 1;

		while (low <= high) {
			// The unsigned shift keeps the midpoint correct even if low + high overflows int.
			int mid = (low + high) >>> 1;
			String midVal = resourceStoreArray[mid].getResourceId();
			int cmp = midVal.compareTo(resId);

			if (cmp < 0)
				low = mid + 1;
			else if (cmp > 0)
				high = mid - 1;
			else
				return mid; // key found
		}
		return -(low + 1);  // key not found
	}
	
	public synchronized MidpResource getResource(final String resId) {
		int index = resourceSearch(resId);
		if(index>=0) {
			return resourceStoreArray[index];
		}
		return null;
	}
	
	/**
	 * Inserts res at its sorted position. If the id is already present, the stored resource is
	 * returned and res is not kept, so callers must use the return value.
	 */
	public synchronized MidpResource addResource(final MidpResource res) {
		int index = resourceSearch(res.getResourceId());
		if(index>=0) {
			return resourceStoreArray[index];
		}
		else {
			// Turns the search result back into the insertion point, so -2 becomes 1.
			index = -1-index;
			int cnt = loadedResourceCount;
			// When the array is full, capacity doubles and only the occupied slots are copied.
			if(cnt>=resourceStoreArray.length) {
				MidpResource[] newResourceStoreArray = new MidpResource[resourceStoreArray.length<<1];
				System.arraycopy(resourceStoreArray,0,newResourceStoreArray,0,cnt);
				resourceStoreArray = newResourceStoreArray;
			}
			
			// Moves entries at and after the insertion point one slot right, working from the end
			// so no entry is overwritten before it is moved.
			for(int i=loadedResourceCount;i>index;--i) {
				resourceStoreArray[i] = resourceStoreArray[i-1];
			}

			resourceStoreArray[index] = res;
			++loadedResourceCount;
	
			return res;
		}
		
	}
	
	/**
	 * Releases the resource, removes it while keeping the order, and only then notifies the
	 * controller if asked. Returns null and changes nothing when the id is absent. The
	 * notification runs while the list lock is still held.
	 */
	public synchronized MidpResource unloadResource(final String resId, final boolean notify) {
		
		int index = resourceSearch(resId);
		if(index>=0) {
			MidpResource res = resourceStoreArray[index];
			
			res.releaseResource();

			
			int i = index;
			while(i<loadedResourceCount-1) {
				resourceStoreArray[i] = resourceStoreArray[i+1];
				++i;
			}
			
			loadedResourceCount--;
			
			// Clears the vacated last slot so the array keeps no reference to the removed
			// resource.
			resourceStoreArray[loadedResourceCount] = null;
			
			if(notify) {
				reactorController.resourceUnloaded(res);				
			}
			
			return res;
		}
		
		return null;
	}
	
	/**
	 * Releases every resource and empties the list before notifying the controller once per
	 * resource, so callbacks see an empty list. Notification always happens here.
	 */
	public synchronized void clear() {
		int cnt = loadedResourceCount;
		MidpResource[] unloadedResources = new MidpResource[cnt];
		
		int i;
		for(i=0;i<loadedResourceCount;++i) {
			resourceStoreArray[i].releaseResource();

			unloadedResources[i] = resourceStoreArray[i];				
			resourceStoreArray[i] = null;				
		}

		loadedResourceCount = 0;
		
		for(i=0;i<cnt;++i) {
			reactorController.resourceUnloaded(unloadedResources[i]);				
		}
		
	}
	
	/**
	 * Reads by position in sorted id order, without locking; positions from size() up to the
	 * capacity return null.
	 */
	public MidpResource getResource(final int ind) {
		return resourceStoreArray[ind];
	}
	
	public synchronized int getDataCount() {
		int res=0;
		for(int i=0;i<loadedResourceCount;++i) {
			res += resourceStoreArray[i].getDataCount();
		}
		return res;
	}
	
	/**
	 * Returns the first resource in id order that shouldWaitOn accepts, or null when there is
	 * none.
	 */
	public synchronized MidpResource getCurrentWaitingResource() {
		
		for(int i=0;i<loadedResourceCount;++i) {
			boolean shouldWait = shouldWaitOn(resourceStoreArray[i]);
            if (shouldWait) {
				return resourceStoreArray[i];
			}
		}
		
		return null;
	}
	
	public synchronized int getWaitingResourceCount() {
		
		int count = 0;
		
		for(int i=0;i<loadedResourceCount;++i) {
			boolean shouldWait = shouldWaitOn(resourceStoreArray[i]);
            if (shouldWait) {
            	++count;
			}
		}
		return count;
	}

	/**
	 * True only when all four hold: progress is pending, it has a preload reference, its load time
	 * is within the last LOADING_TIMEOUT, and it is not yet available. A load stamped at now -
	 * 31000 fails the third test.
	 */
	public boolean shouldWaitOn(MidpResource res) {
		long currentTimeMillis = ReactorController.currentTimeMillis();
		long loadingTimeoutLimit = currentTimeMillis - LOADING_TIMEOUT;
		

		if(!res.isProgressPending) {
			return false;
		}
		else if(res.getPreloadReferenceCount() <= 0) {
			return false;
		}
		else if (res.getLoadTime() < loadingTimeoutLimit) {
			return false;
		}
		else if (res.isAvailable()) {
			return false;
		}
		else {
	        return true;
		}		
	}

	/**
	 * Unloads the idle resource with the lowest score, with notification, and returns the data
	 * count it held. Returns 0 when no resource qualifies or the total data count is under
	 * UNLOAD_ALWAYS_ALLOWED_SIZE.
	 */
	public synchronized int freeLeastUsedResource() {
		
		long currentTimeMillis = ReactorController.currentTimeMillis();
		
		long dataCount = 0;

		long lowestScore = Long.MAX_VALUE;

		MidpResource lowestScoringResource = null;
		
		for(int i=0;i<loadedResourceCount;++i) {
			MidpResource res = resourceStoreArray[i];

			// Summed before the filters, so the total includes resources that are skipped.
			dataCount +=res.getDataCount();
			
			if(res.getDataCount() <= 0) {
				continue;
			}
			
			if (res.isProgressPending) {
				continue;
			}
			
			if (res.getPreloadReferenceCount() > 0) {
				continue;
			}
			
			long timeSinceLoad = currentTimeMillis - res.getLoadTime();
			if (timeSinceLoad < UNLOAD_MIN_LOADED_TIME) {
				continue;
			}
			
			long timeSinceUsage = currentTimeMillis - res.getLastUsageTime();
			if (timeSinceUsage < UNLOAD_MIN_USED_TIME) {
				continue;
			}
			
			//Score has three parts, first element is the frequency of use aka usage count / time since loading
			//Second is time since last use. The longer ago it was last used, the more suitable for unloading
			//Third is resource size. The bigger, the lower score
			long usageFreq = (res.getUsageCount()*10000L);
			long normalizedTimeSinceLoad = (timeSinceLoad)/100;
			// timeSinceLoad is at least UNLOAD_MIN_LOADED_TIME here, so the divisor is at least 50
			// and never zero. For example, 3 uses with a load 60000 ago gives 30000 / 600 = 50.
			usageFreq = (usageFreq)/(normalizedTimeSinceLoad);

			if (!res.isCached()) {
				usageFreq *= 10;
			}

			if (!res.isImage()) {
				usageFreq *= 4;
			}

			// Continuing the example for an uncached non-image, 50 * 10 * 4 = 2000 gives a score
			// of 200000 - timeSinceUsage, then 5000 is added for each of uncached and non-image
			// and the size is subtracted. Frequent use raises the score and keeps a resource
			// longer.
			long score = (usageFreq*100)-timeSinceUsage;
			
			if (!res.isCached()) {
				score += UNLOAD_MIN_LOADED_TIME; 
			}

			if (!res.isImage()) {
				score += UNLOAD_MIN_LOADED_TIME; 
			}
			
			score -= res.getResourceSize();
			
			// The strict comparison keeps the earliest resource in id order when scores tie.
			if(score < lowestScore) {
				lowestScore = score;
				lowestScoringResource = res;
			}
		}
	
		if(lowestScoringResource == null) {
			return 0;
		}

		if (dataCount < UNLOAD_ALWAYS_ALLOWED_SIZE) {
			return 0;
		}

		// Read before the unload, so the log and the return value use the count from before
		// release.
		int unloadedSize = lowestScoringResource.getDataCount();
		
			Console.println("Unloading resource "+		lowestScoringResource.getResourceId()+" with size "+unloadedSize);
			Console.println("Usage count "+lowestScoringResource.getUsageCount());
			Console.println("Time since load "+(currentTimeMillis - lowestScoringResource.getLoadTime()));
			Console.println("Time since last usage "+(currentTimeMillis - lowestScoringResource.getLastUsageTime()));

			// Re-enters the list lock already held by this synchronized method, which Java
			// monitors allow.
			unloadResource(lowestScoringResource.getResourceId(),true);

		return unloadedSize;
	}

	/**
	 * Diagnostic walk with the same filters and scoring as freeLeastUsedResource, printing why
	 * each resource is skipped or else its score. It frees nothing and takes no lock, and it only
	 * matches the real choice while both formulas are kept identical.
	 */
	public void getStatus() {
		
		long currentTimeMillis = ReactorController.currentTimeMillis();
		
		long dataCount = 0;
		
		for(int i=0;i<loadedResourceCount;++i) {
			MidpResource res = resourceStoreArray[i];

			dataCount +=res.getDataCount();
			
			if(res.getDataCount() <= 0) {
				Console.println("No data available for resource "+res.getResourceId());
				continue;
			}
			
			if (res.isProgressPending) {
				Console.println("Resource "+res.getResourceId() +" has pending progress.");
				continue;
			}
			
			if (res.getPreloadReferenceCount() > 0) {
				Console.println("Preload refs "+res.getPreloadReferenceCount()+" for resource "+res.getResourceId());
				continue;
			}
			
			long timeSinceLoad = currentTimeMillis - res.getLoadTime();
			if (timeSinceLoad < UNLOAD_MIN_LOADED_TIME) {
				Console.println("Last load "+timeSinceLoad+" for resource "+res.getResourceId());
				continue;
			}
			
			long timeSinceUsage = currentTimeMillis - res.getLastUsageTime();
			if (timeSinceUsage < UNLOAD_MIN_USED_TIME) {
				Console.println("Last usage "+timeSinceUsage+" for resource "+res.getResourceId());
				continue;
			}
			
			//Score has three parts, first element is the frequency of use aka usage count / time since loading
			//Second is time since last use. The longer ago it was last used, the more suitable for unloading
			//Third is resource size. The bigger, the lower score
			long usageFreq = (res.getUsageCount()*10000L);
			long normalizedTimeSinceLoad = (timeSinceLoad)/100;
			usageFreq = (usageFreq)/(normalizedTimeSinceLoad);

			if (!res.isCached()) {
				usageFreq *= 10;
			}

			if (!res.isImage()) {
				usageFreq *= 4;
			}

			long score = (usageFreq*100)-timeSinceUsage;
			
			if (!res.isCached()) {
				score += UNLOAD_MIN_LOADED_TIME; 
			}

			if (!res.isImage()) {
				score += UNLOAD_MIN_LOADED_TIME; 
			}
			
			score -= res.getResourceSize();
			
			Console.println("Res "+res.getResourceId()+": score="+score+", freq="+usageFreq+", usage="+res.getUsageCount()+", cached="+res.isCached()+", size="+res.getResourceSize()+", time_load="+timeSinceLoad+", time_usage="+timeSinceUsage);
			
		}

	}
	
	public int size() {
        return loadedResourceCount;
	}
}
