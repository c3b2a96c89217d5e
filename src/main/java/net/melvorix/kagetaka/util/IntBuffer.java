package net.melvorix.kagetaka.util;

/**
 * A growable list of ints.
 */
public class IntBuffer
{
    private int[] ints;
    private int count;

    public IntBuffer()
    {
        this(16);
    }

    public IntBuffer(int capacity)
    {
        ints = new int[capacity];
    }

    public void append(int value)
    {
        if (count == ints.length) {
            int[] n = new int[ints.length * 2 + 1];
            System.arraycopy(ints, 0, n, 0, count);
            ints = n;
        }
        ints[count++] = value;
    }

    public int get(int index)
    {
        if (index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return ints[index];
    }

    public int length()
    {
        return count;
    }

    public void clear()
    {
        count = 0;
    }

    /**
     * The live array, not a copy: only the first length() entries are valid, and a later append may
     * replace it.
     */
    public int[] getInts()
    {
        return ints;
    }
}
