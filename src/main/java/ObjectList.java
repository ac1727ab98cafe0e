/**
 * Keeps objects in a growable array. elements holds the items in slots 0 to size-1, and every slot
 * past size is left null so removed items are not held. Adding grows the array when it is full.
 * Removing shifts later items left to keep the run contiguous. Lookups compare with equals, and
 * null is matched by identity.
 */
public class ObjectList {
	public int capacityIncrement;
	public int size;
	public Object elements[];
	
	public ObjectList (int capacity, int capacityIncrement)
	{
		super ();
		
		if (capacity < 0)
			throw new IllegalArgumentException ("Illegal Capacity: "+capacity);
		
		this.elements = new Object[capacity];
		this.capacityIncrement = capacityIncrement;
	}
	
	public ObjectList(int capacity) {
		this (capacity, 0);
	}

	public ObjectList() {
		this (10);
	}

	private void grow (int minCapacity)
	{
		int oldCapacity = elements.length;
		Object[] old = elements;
		// Worked: with capacityIncrement 0, length 10 grows to 20; with increment 5 it grows to
		// 15. A zero-length array doubles to 0, so the minCapacity floor is what lets the first
		// add succeed.
		int newCapacity = (capacityIncrement <= 0) ? (oldCapacity * 2)
				: (oldCapacity + capacityIncrement);
		if (newCapacity < minCapacity) {
			newCapacity = minCapacity;
		}
		elements = new Object[newCapacity];
		// Only the first size slots are copied; the rest of the new array starts null.
		System.arraycopy (old, 0, elements, 0, size);
	}

	public int size ()
	{
		return size;
	}

	public boolean isEmpty ()
	{
		return size == 0;
	}

	public boolean contains(Object o) {
		return indexOfFrom(o, 0) >= 0;
	}

	public int indexOf (Object o)
	{
		return indexOfFrom (o, 0);
	}

	public int indexOfFrom(Object o, int index) {
		if (o == null) {
			for (int i = index; i < size; i++)
				if (elements[i] == null)
					return i;
		} else {
			for (int i = index; i < size; i++)
				if (o.equals(elements[i]))
					return i;
		}
		return -1;
	}

	public Object elementAt (int index)
	{
		// Checking against size rather than the array length stops reads of spare capacity. A
		// negative index passes this test and is caught from the array access below.
		if (index >= size)
			throw new ArrayIndexOutOfBoundsException (index + " >= " + size);
		
		try {
			return elements[index];
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new ArrayIndexOutOfBoundsException (index + " < 0");
		}
	}
	
	public Object firstElement() {
		Object o = null;
		if (size != 0) {
			o = elements[0];
		}
		return o;
	}

	public Object lastElement() {
		Object o = null;
		if (size != 0) {
			o = elements[size - 1];
		}
		return o;
	}

	public void removeElementAt(int index) {
		if (index >= size)
			throw new ArrayIndexOutOfBoundsException (index + " >= " + size);
		
		if (index < 0)
			throw new ArrayIndexOutOfBoundsException (index);
		
		// j is the number of items after index; removing the last item gives 0 and skips the copy.
		int j = size - index - 1;
		if (j > 0)
			System.arraycopy (elements, index + 1, elements, index, j);
		size--;
		// Nulling the vacated tail slot drops the list's second reference to the shifted item.
		elements[size] = null;
	}

	public void addElement (Object o)
	{
		int newcount = (size + 1);
		if (newcount > elements.length)
			grow (newcount);
		elements[size++] = o;
	}
	
	public boolean removeElement (Object o)
	{
		int index = indexOfFrom (o, 0);
		if (index >= 0) {
			removeElementAt (index);
			return true;
		} else
			return false;
	}

	public void removeAllElements() {
		for (int i = 0; i < size; i++)
			elements[i] = null;
		size = 0;
	}
}
