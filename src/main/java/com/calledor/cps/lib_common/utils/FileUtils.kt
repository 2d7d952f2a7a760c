package com.calledor.cps.lib_common.utils

import android.content.Context
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import kotlin.math.log10
import kotlin.math.pow

object FileUtils {
    /**
     * Creates the path as directories when missing; true if anything already exists there or
     * mkdirs succeeds.
     */
    fun fileIsExist(fileName: String): Boolean {
        val file = File(fileName)
        if (!file.exists()) {
            return file.mkdirs()
        }
        return true
    }

    /**
     * 获取指定文件夹下所有文件大小（包含子文件夹）
     */
    fun getFolderSize(folder: File): Long {
        var size: Long = 0
        if (folder.isDirectory) {
            // listFiles returns null for an unreadable directory, which then adds 0; a plain file
            // passed in also gives 0.
            val files = folder.listFiles() ?: return size
            for (file in files) {
                size += if (file.isFile) {
                    file.length()
                } else {
                    getFolderSize(file)
                }
            }
        }
        return size
    }

    /**
     * 转换文件大小
     *
     * @param size 文件大小（字节）
     * @return B/KB/MB/GB
     */
    fun formatFileSize(size: Long): String {
        // Zero and negative sizes all show "0 B"; log10 of them would not give a usable index.
        if (size <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB")
        // digitGroups is the whole part of log base 1024: 1536 gives 1, so "1.50 KB".
        // Long.MAX_VALUE gives 6 (EB), keeping the index inside units.
        val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.2f %s", size / 1024.0.pow(digitGroups.toDouble()), units[digitGroups])
    }

    /**
     * 查询目录或文件是否存在
     *
     * @param path
     * @return 存在:Ture 不存在：false
     */
    fun isPathExists(path: String): Boolean {
        return try {
            val f = File(path)
            f.exists()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 修改文件名
     * @param path 原文件绝对路径+名称
     * @param newName 新文件名称
     * @return 返回新的文件路径
     */
    fun reNameFile(path: String?, newName: String): String {
        // A null path throws NullPointerException from the File constructor.
        val f = File(path)
        var newPath: String = ""
        if (f.exists()) {
            LogUtil.d("原文件名称：" + f.name)
            val rootPath = f.parent
            LogUtil.d("根路径是：" + rootPath + File.separator + newName)
            // Any other entry already at the target name is deleted first; if that delete fails
            // (e.g. a non-empty directory), "" is returned and nothing is renamed. The same name
            // deletes nothing.
            val deleteFileBoo = f.name == newName || deleteFile(rootPath + File.separator + newName)
            if (!deleteFileBoo) {
                return newPath
            }
            val tfile = File(rootPath + File.separator + newName)
            LogUtil.d("修改后文件名称是：" + tfile.name)
            val flag = f.renameTo(tfile)
            newPath = if (flag) {
                LogUtil.d("修改成功!")
                tfile.path
            } else {
                LogUtil.d("修改失败")
                ""
            }
        }
        return newPath
    }

    /**
     * 删除文件或目录
     *
     * @param path 要删除的文件路径
     */
    fun deleteFile(path: String): Boolean {
        val file = File(path)
        if (file.exists()) {
            return file.delete()
        }
        return true
    }

    /**
     * 删除路径下的所有内容
     *
     * @param path 要删除的路径
     */
    fun deletePathContents(path: String) {
        val folder = File(path)
        if (folder.exists()) {
            // 如果文件夹存在
            // 列出文件夹中的所有文件和子文件夹
            val files = folder.listFiles()
            // Children are removed, then the folder itself, so the path no longer exists
            // afterwards.
            files?.forEach { file ->
                if (file.isDirectory) {
                    // 如果是子文件夹,递归删除子文件夹及其内容
                    file.deleteRecursively()
                } else {
                    // 如果是文件,删除文件
                    file.delete()
                }
            }
            // 删除文件夹本身
            folder.deleteRecursively()
        } else {
            println("路径不存在")
        }
    }

    /**
     * 根据完整路径获取最后部分的文件名称（不含扩展名）
     * @param path 文件路径
     * @return 文件名称
     */
    fun getLastPartOfPath(path: String): String {
        // Takes the name before the final extension: "/a/b/report.v2.pdf" gives "report.v2". A
        // file name with no dot yields "", even where a folder name has one.
        val regex = "[^/]+(?=\\.[^./]+\$)".toRegex()
        // 使用正则表达式匹配文件名部分
        return regex.find(path)?.value ?: ""
    }

    /**
     * 判断文件夹下内容是否为空
     * @param folderPath 文件路径
     * @return Boolean
     */
    fun isDirectoryEmpty(folderPath: String): Boolean {
        val folder = File(folderPath)

        if (!folder.exists() || !folder.isDirectory) {
            // 如果文件夹不存在或者不是文件夹（可能是文件），则认为是空
            return true
        }

        val files = folder.listFiles()
        // An unreadable directory, where listFiles returns null, also counts as empty.
        return files.isNullOrEmpty()
    }

    /**
     * 保存字符串到私有内部存储
     *
     * @param context  上下文
     * @param path     目标目录（相对于内部存储目录）
     * @param fileName 目标文件名
     * @param data     数据
     * @return 布尔
     */
    fun save(context: Context, path: String, fileName: String, data: String): Boolean {
        return try {
            // path is appended to filesDir as-is, so it needs a leading separator, e.g. "/cache"
            // gives "<filesDir>/cache".
            if (fileIsExist(context.filesDir.canonicalPath + path)) {

                val file = File(context.filesDir.canonicalPath + path, fileName)
                // 如果文件不存在则创建
                if (!file.exists()) {
                    file.createNewFile()
                    // Readable by the owner only, as private storage is.
                    file.setReadable(true, true)
                }

                // FileOutputStream truncates, so data replaces earlier content; the platform
                // default charset is used.
                BufferedWriter(OutputStreamWriter(FileOutputStream(file))).use {
                    //将字符串写入文件中
                    it.write(data)
                }
                true
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 读取内部存储文件
     *
     * @param context 上下文
     * @param path    文件目录路径
     * @return 保存的字符串
     */
    fun read(context: Context, path: String): String? {
        val path = context.filesDir.canonicalPath + path
        // 按行读取文件内容
        val stringBuilder = StringBuilder()
        val file = File(path)
        if (file.exists()) {
            try {
                BufferedReader(InputStreamReader(FileInputStream(file))).use {
                    // forEachLine drops line separators, so multi-line content comes back joined
                    // into one line.
                    it.forEachLine {
                        stringBuilder.append(it)
                    }
                }
            } catch (e: Exception) {
                return null
            }
            return stringBuilder.toString()
        }
        return null
    }

    /**
     * 删除内部存储文件
     *
     * @param context 上下文
     * @param path    需要删除的目标文件地址
     * @return 布尔
     */
    fun del(context: Context, path: String): Boolean {
        val path = context.filesDir.canonicalPath + path
        val file = File(path)
        return if (file.exists()) {
            if (file.isFile) {
                // Directories are never deleted here and return false; a missing path counts as
                // success.
                file.delete()
            } else {
                false
            }
        } else {
            true
        }
    }

}
