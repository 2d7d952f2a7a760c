/*
 * Null and emptiness checks, plus deep copying through Java serialization. isNotAllEmpty and
 * containIndex build on isEmpty. isEmpty measures strings, collections, maps and object arrays by
 * size and treats any other non-null value as non-empty. The copy helpers write the object graph
 * to an in-memory byte stream and read it back, so every reachable object must be Serializable.
 * Caught failures come back as null.
 */
package com.calledor.cps.lib_common.utils

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

object BeanUtils {

    /**
     * 判断对象是否非全空
     *
     * @return 布尔值 非全空 or 全空
     */
    fun isNotAllEmpty(obj: Any?): Boolean {
        return !isNEmpty(obj)
    }

    /**
     * 判断对象是否为空
     *
     * @return 布尔值 空 or 非空
     */
    fun isNEmpty(obj: Any?): Boolean {
        return if (obj == null) {
            true
        } else isEmpty(obj)
    }

    fun isEmpty(obj: Any?): Boolean {
        // Primitive arrays such as IntArray are not Array<*>, so they reach the else branch and
        // count as non-empty even at size 0.
        return when (obj) {
            null -> {
                true
            }
            is CharSequence -> {
                obj.isEmpty()
            }
            is Collection<*> -> {
                obj.isEmpty()
            }
            is Map<*, *> -> {
                obj.isEmpty()
            }
            is Array<*> -> {
                obj.isEmpty()
            }
            else -> false
        }
    }

    /**
     * 判断某个下标是否在集合中
     *
     * @param list     集合
     * @param position 判断的下标
     * @return 布尔值
     */
    fun containIndex(list: List<*>?, position: Int): Boolean {
        // The emptiness check rejects null before the !! runs, so a null list returns false
        // instead of throwing. For a list of size 3 only positions 0 to 2 pass, and any index on
        // an empty list fails.
        return isNotAllEmpty(list) && position < list!!.size && position >= 0
    }

    /**
     * 对象的深拷贝
     */
    fun <T : Serializable> deepClone(obj: T): T? {
        var clonedObj: T? = null
        try {
            val baos = ByteArrayOutputStream()
            val oos = ObjectOutputStream(baos)
            oos.writeObject(obj)
            // Closing flushes the buffered serialization data into baos, so the bytes read next
            // hold the complete object.
            oos.close()
            val bais = ByteArrayInputStream(baos.toByteArray())
            val ois = ObjectInputStream(bais)
            clonedObj = ois.readObject() as T
            ois.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return clonedObj
    }

    /**
     * 集合数据深拷贝，集合中的元素及其内部属性都需要可序列化。
     */
    fun <T> deepCopy(src: List<T>?): List<T>? {
        // Null and empty input both give null, not an empty list.
        if (src == null || src.isEmpty()) {
            return null
        }
        try {
            val byteOut = ByteArrayOutputStream()
            val out = ObjectOutputStream(byteOut)
            out.writeObject(src)
            val byteIn = ByteArrayInputStream(byteOut.toByteArray())
            val `in` = ObjectInputStream(byteIn)
            return `in`.readObject() as List<T>
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 判断对象是否不为空
     *
     */
    fun isNotNull(obj: Any?): Boolean {
        return obj != null
    }

    /**
     * 判断对象是否为空
     *
     */
    fun isNull(obj: Any?): Boolean {
        return obj == null
    }

}
