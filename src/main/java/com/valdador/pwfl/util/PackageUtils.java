package com.valdador.pwfl.util;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.springframework.util.Assert;

public abstract class PackageUtils {

	private static final String PACKAGE_SEPARATOR_REGEXP = "\\.";

	/**
	 * Breaks a package into it's base elements.
	 *
	 * @param packageName with . inside
	 * @return array of base packages, each for semantic naming e.g. org.springframework as
	 * {@literal org, springframework};
	 */
	public static String[] splitPackage(String packageName) {
		// String.split drops trailing empty parts, so "a.b." passes as {a, b}, while "a..b" and
		// ".a" contain an empty part and fail the check.
		String[] parts = packageName.split(PACKAGE_SEPARATOR_REGEXP);
		String msg = "Package [" + packageName + "] is not valid";
		Assert.notEmpty(parts, msg);
		for (String part : parts) {
			Assert.hasText(part, msg);
		}
		return parts;
	}

	/**
	 * Checks if element of package {@link first} contains all elements of package {@link second}. Also
	 * packages are provided in form of string array, each for each order of package name e.g.
	 * org.springframework as String[] {org, springframework};
	 *
	 * @param firstSegments  elements of firts package
	 * @param secondSegments elements of second package
	 * @return true when first contains all elements of second
	 */
	public static boolean segmentsMatch(String[] firstSegments, String[] secondSegments) {
		// This is a prefix test: first must start with all of second's segments in order. Example:
		// {org, springframework, util} matches {org, springframework}.
		if (firstSegments.length < secondSegments.length) {
			return false;
		}
		for (int i = 0; i < secondSegments.length; i++) {
			if (!secondSegments[i].equals(firstSegments[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Determines if {@link first} package is subpackage of {@link second}
	 *
	 * @param first  inside package
	 * @param second outside package
	 * @return true when that first is subpackage of second package
	 * @see #segmentsMatch(String[], String[])
	 */
	public static boolean isSubPackage(String first, String second) {
		Assert.notNull(first, "[Assertion failed] - this argument is required; it must not be null");
		Assert.notNull(second, "[Assertion failed] - this argument is required; it must not be null");
		// Equal packages are not subpackages, which lets getBasePackages keep one copy of each
		// base.
		if (first.equals(second)) {
			return false;
		}
		// Comparing segments means "org.springframeworkx" is not a subpackage of
		// "org.springframework", as a plain startsWith test would claim.
		String[] firstSeg = splitPackage(first);
		String[] secondSeg = splitPackage(second);
		return segmentsMatch(firstSeg, secondSeg);
	}

	/**
	 * Filter out packages that are subpackages of other packages.
	 *
	 * @param packages packages to filter
	 * @return base packages
	 */
	public static Set<String> getBasePackages(Collection<String> packages) {
		// Starts from every package; packages lying under any input package are then removed.
		// Duplicates collapse because this is a set.
		Set<String> base = Sets.newHashSet(packages);
		for (String pack : packages) {
			Iterator<String> i = base.iterator();
			while (i.hasNext()) {
				String better = i.next();
				// Removal goes through the iterator, because removing from the set directly while
				// iterating would throw ConcurrentModificationException.
				if (isSubPackage(better, pack)) {
					i.remove();
				}
			}
		}
		return base;
	}
}
