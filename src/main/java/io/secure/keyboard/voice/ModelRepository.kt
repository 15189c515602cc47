/*
 * Keeps an offline speech model as two files plus a marker file in one folder under the app's
 * no-backup directory. isInstalled is a quick check of sizes and the marker, and verifyInstalled
 * re-hashes both files against fixed SHA-256 values. importTree lists a user-picked document tree
 * and copies the two files into a staging folder, hashing as it copies. It then swaps that folder
 * in for the installed one. A lock shared by every instance runs imports and staging cleanup one
 * at a time.
 */
package io.secure.keyboard.voice

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.locks.ReentrantLock

internal class ModelRepository(private val context: Context) {
  private val root = File(context.noBackupFilesDir, "mandarin-voice-v1")
  val modelFile: File get() = File(root, "model.int8.onnx")
  val tokensFile: File get() = File(root, "tokens.txt")

  /**
   * Reads no file content, so it stays fast; only verifyInstalled compares hashes.
   */
  fun isInstalled(): Boolean =
      modelFile.length() == MODEL_SIZE &&
          tokensFile.length() == TOKENS_SIZE &&
          File(root, "verified").isFile

  /**
   * Throws IllegalStateException on a missing marker or on any size or hash mismatch, which means
   * reading roughly 26 MB.
   */
  fun verifyInstalled() {
    check(isInstalled()) { "请先导入离线普通话模型" }
    verify(modelFile, MODEL_SIZE, MODEL_SHA)
    verify(tokensFile, TOKENS_SIZE, TOKENS_SHA)
  }

  fun cleanupInterruptedImports() {
    // If another thread holds the lock, this returns at once, so that import's live staging folder
    // is not deleted. Inside importTree the same thread already holds the reentrant lock, so
    // tryLock succeeds and the unlock below only undoes this hold.
    if (!IMPORT_LOCK.tryLock()) return
    try {
      context.noBackupFilesDir.listFiles()
          ?.filter {
            // Symbolic links whose names match are left alone rather than deleted.
            it.name.matches(Regex("mandarin-import-[0-9]+")) &&
                !Files.isSymbolicLink(it.toPath())
          }
          ?.forEach { check(it.deleteRecursively()) { "无法清理未完成的模型导入" } }
    } finally {
      IMPORT_LOCK.unlock()
    }
  }

  fun importTree(tree: Uri) {
    IMPORT_LOCK.lock()
    try {
      cleanupInterruptedImports()
      // A failed verification is swallowed here, so the import goes on and replaces the broken
      // install.
      if (isInstalled() && runCatching { verifyInstalled() }.isSuccess) return
      val children =
          DocumentsContract.buildChildDocumentsUriUsingTree(
              tree,
              DocumentsContract.getTreeDocumentId(tree),
          )
      val documents = mutableMapOf<String, Uri>()
      // Lists only direct children of the picked folder; column 0 is the document id and column 1
      // the display name, following the projection order.
      context.contentResolver.query(
          children,
          arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID,
              DocumentsContract.Document.COLUMN_DISPLAY_NAME),
          null,
          null,
          null,
      )
          ?.use {
            while (it.moveToNext()) {
              val name = it.getString(1) ?: continue
              if (name == "model.int8.onnx" || name == "tokens.txt") {
                // Two children with the same name are ambiguous, so the import aborts rather than
                // pick one.
                check(!documents.containsKey(name)) { "模型文件重名" }
                documents[name] = DocumentsContract.buildDocumentUriUsingTree(tree, it.getString(0))
              }
            }
          }
      // Both names must be present; any other files in the folder are ignored.
      check(documents.size == 2) { "请选择同时包含 model.int8.onnx 和 tokens.txt 的模型文件夹" }
      // Copy into a staging directory first so a failed import never replaces a working model.
      val staging = File(context.noBackupFilesDir, "mandarin-import-${System.nanoTime()}")
      // The prefix and numeric suffix are the form cleanupInterruptedImports deletes.
      check(staging.mkdirs()) { "无法创建模型目录" }
      try {
        copyChecked(documents.getValue("model.int8.onnx"), File(staging, "model.int8.onnx"),
            MODEL_SIZE, MODEL_SHA)
        copyChecked(documents.getValue("tokens.txt"), File(staging, "tokens.txt"),
            TOKENS_SIZE, TOKENS_SHA)
        // The marker is written only after both copies pass their checks, so isInstalled never
        // sees it beside unchecked files.
        File(staging, "verified").writeText(MODEL_ID)
        // The old folder is removed first so the rename has a free target.
        if (root.exists()) check(root.deleteRecursively()) { "无法清理旧模型" }
        check(staging.renameTo(root)) { "无法保存模型" }
      } finally {
        // After a successful rename this path no longer exists; it only removes what a failed step
        // left.
        staging.deleteRecursively()
      }
    } finally {
      IMPORT_LOCK.unlock()
    }
  }

  /**
   * Hashes while copying, so the provider is read once. Checking the size per chunk stops an
   * oversized source as soon as it passes the expected length, e.g. just past 26,342,340 bytes for
   * the model. The final check catches short files and hash mismatches.
   */
  private fun copyChecked(uri: Uri, destination: File, expectedSize: Long, expectedSha: String) {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(64 * 1024)
    var size = 0L
    context.contentResolver.openInputStream(uri).use { input ->
      check(input != null) { "无法读取所选模型" }
      destination.outputStream().use { output ->
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          size += read
          check(size <= expectedSize) { "模型大小不匹配，请使用指定版本" }
          digest.update(buffer, 0, read)
          output.write(buffer, 0, read)
        }
      }
    }
    check(size == expectedSize && digest.digest().hex() == expectedSha) { "模型校验失败：文件损坏或版本不匹配" }
  }

  private fun verify(file: File, expectedSize: Long, expectedSha: String) {
    // Checking length first fails a wrong-size file without reading it.
    check(file.length() == expectedSize) { "模型大小不匹配" }
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(64 * 1024)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    check(digest.digest().hex() == expectedSha) { "模型校验失败，请重新安装模型" }
  }

  /**
   * Masking to 0..255 makes negative bytes print as two lowercase digits, e.g. -1 becomes "ff",
   * matching the constants.
   */
  private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }

  companion object {
    /**
     * Kept in the companion so every repository instance shares one lock.
     */
    private val IMPORT_LOCK = ReentrantLock()
    const val MODEL_ID = "sherpa-onnx-streaming-zipformer-small-ctc-zh-int8-2025-04-01"
    const val DOWNLOAD_URL =
        "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/" +
            "$MODEL_ID.tar.bz2"
    const val MODEL_SIZE = 26_342_340L
    const val TOKENS_SIZE = 13_366L
    const val MODEL_SHA = "68c9c943840f7d9cf3e8a4970ba50f404feb5277f611fa82b7e72267786fa84a"
    const val TOKENS_SHA = "6fed8c6c248516f38e7faa19404b57413e8ce259f1cbc1fa4aebc86eac32fdfd"
  }
}
