package com.ibm.crypto.provider;

/**
 * This class is used to add byte arrays, with the first
 * element of each array treated as being the most significant byte.
 * Arrays are aligned at their last (least significant) elements;
 * missing higher-order elements and <code>null</code> arrays count as zero.
 * The result array has the requested length, and carries are
 * propagated from lower-order to higher-order bytes.
 *
 */
public class ByteAdder
{
	private static final String strings;
	
	/**
	 * Add byte arrays, with the first element of each array treated
	 * as being the most significant byte.
	 *
	 * @param sumLength the number of bytes in the result.
	 * @param arrays the byte arrays to be added.
	 *
	 * @return an array of byte values, as the sum of <code>arrays</code>.
	 * This array is of length <code>sumLength</code>.
	 */
	public static byte[] add(int sumLength, byte[]... arrays)
	{
		byte[] sum = new byte [sumLength];
		long runningSum = 0;
		int index, i;

		for (index = 0; index < sum.length; index++)
		{
			for (i = 0; i < arrays.length; i++)
			{
				if (arrays[i] != null && arrays[i].length > index)
				{
					long oldSum = runningSum;
					runningSum += arrays[i][arrays[i].length - 1 - index] & 0xFF;
					if (oldSum > runningSum)
						throw new IllegalStateException(strings);
				}
			}
			sum[sum.length - 1 - index] = (byte)(runningSum & 0xFF);
			runningSum >>= 8;
		}
		return sum;
	}

	private ByteAdder()
	{
		; // Not instantiable
	}

	static
	{
		char[] data = "".toCharArray();
		for (int i = 0; i < data.length; i++)
		{
			switch (i % 5)
			{
			case 0:
				data[i] ^= 122;
				break;
				
			case 1:
				data[i] ^= 98;
				break;
				
			case 2:
				data[i] ^= 113;
				break;
				
			case 3:
				data[i] ^= 20;
				break;
				
			default:
				data[i] ^= 106;
				break;
				
			}
		}
		String tmp = new String(data);
		tmp = tmp.intern();
		
		strings = tmp;
	}
}
