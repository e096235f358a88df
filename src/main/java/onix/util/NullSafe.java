/*
 * Compares two references for equality, treating two nulls as equal.
 */
package onix.util;

public class NullSafe
{
	public static boolean equal(Object a ,Object b )
	{
		return (a==b)?true:(a==null||b==null)?false:a.equals(b);
	}
}
