/*
 * Null-tolerant helpers. The of overloads replace null with an empty collection, zero, an empty
 * string or a caller default. The to* parsers trim their input and return a default instead of
 * throwing. run catches any Throwable and hands it to a consumer.
 */
package com.milelin.comm;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.collections4.CollectionUtils;

public class Safes {

	public static <K,V> Map<K,V> of(Map<K,V> src) {

		// orElse builds its argument eagerly, so a fresh mutable empty map is created even when
		// src is non-null.
		return Optional.ofNullable(src).orElse(Maps.newHashMapWithExpectedSize(0));

	}

	public static <T> Iterator<T> of(Iterator<T> src) {

		return Optional.ofNullable(src).orElse(Lists.<T>newArrayListWithCapacity(0).iterator());

	}

	public static <T> Collection<T> of(Collection<T> src) {

		return Optional.ofNullable(src).orElse(Lists.<T>newArrayListWithCapacity(0));

	}

	public static <T> Iterable<T> of(Iterable<T> src) {

		return Optional.ofNullable(src).orElse(Lists.<T>newArrayListWithCapacity(0));

	}
	public static <T> List<T> of(List<T> src) {

		return Optional.ofNullable(src).orElse(Lists.<T>newArrayListWithCapacity(0));

	}

	public static <T> Set<T> of(Set<T> src) {

		return Optional.ofNullable(src).orElse(Sets.<T>newHashSetWithExpectedSize(0));

	}

	public static BigDecimal of(BigDecimal src) {

		return Optional.ofNullable(src).orElse( BigDecimal.ZERO);

	}

	public static String of(String src) {

		return Optional.ofNullable(src).orElse( "");

	}

	public static String of(String src, String defaultStr) {

		// defaultStr is returned as given, even when it is null.
		return Optional.ofNullable(src).orElse( defaultStr);

	}

	public static <T> T first(Collection<T> src) {

		if(CollectionUtils.isEmpty(src)){

			return null;

		}

		// Returns whatever the iterator yields first, so for a Set the result depends on its
		// iteration order.
		return src.iterator().hasNext()?src.iterator().next():null;

	}
	public static BigDecimal toBigDecimal(String src, BigDecimal defalutValue){
		// Only the default must be non-null. A null or blank src becomes "" and fails to parse,
		// which yields the default.
		Preconditions.checkNotNull(defalutValue);
		try {
			return new BigDecimal(trimToEmpty(src));
		}catch (Throwable t){
			return  defalutValue;
		}
	}
	public static int toInt(String src, int defaultValue) {
		if(Strings.isNullOrEmpty(src)){
			return defaultValue;
		}
		try {
			// Overflow also falls back; e.g. " 42 " gives 42, but "3000000000" gives defaultValue.
			return Integer.parseInt(trimToEmpty(src));
		} catch (Throwable e) {
			return defaultValue;
		}
	}
	public static long toLong(String src, long defaultValue) {
		if(Strings.isNullOrEmpty(src)){
			return defaultValue;
		}
		try {
			return Long.parseLong(trimToEmpty(src));
		} catch (Throwable e) {
			return defaultValue;
		}
	}
	public static boolean toBoolean(String src, boolean defaultValue) {
		if(Strings.isNullOrEmpty(src)){
			return defaultValue;
		}
		try {
			// parseBoolean never throws; any text other than "true", in any case, gives false. The
			// default applies only to null or empty input.
			return Boolean.parseBoolean(trimToEmpty(src));
		} catch (Throwable e) {
			return defaultValue;
		}
	}

	public static void run(Runnable runnable,Consumer<Throwable> exceptionConsumer){
		try{
			runnable.run();
		}catch (Throwable t){
			// Errors are caught as well as exceptions.
			exceptionConsumer.accept(t);
		}
	}

	static String trimToEmpty(String src) {
		return src == null ? "" : src.trim();
	}
}
