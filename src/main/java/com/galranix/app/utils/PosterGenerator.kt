/*
 * Builds one tall JPEG poster from up to nine photos or video thumbnails, stacked top to bottom at
 * a fixed width, with an optional caption above or below them and a watermark strip at the foot.
 * generatePoster runs the whole flow: it loads each file, scales it to the poster width, adds up
 * the heights, draws everything onto one ARGB canvas, then passes that canvas to
 * compressAndSavePosterHighQuality. calculateTextHeight and drawTextOnCanvas both wrap text
 * through wrapText with the same margins and line height, so the space reserved for the caption
 * and the lines drawn in it stay matched. Failures are logged and returned as null instead of
 * being thrown.
 */
package com.galranix.app.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

object PosterGenerator {
    /**
     * Every bitmap is scaled to this width, so each image's height comes only from its aspect
     * ratio.
     */
    private const val POSTER_WIDTH = 1080
    /**
     * 24 × 1024 × 1024 = 25,165,824 bytes, the size target for the saved JPEG.
     */
    private const val MAX_FILE_SIZE = 24 * 1024 * 1024
    
    /**
     * Returns the saved poster file, or null when the list is empty, nothing decodes, the height
     * is not positive, or any exception is thrown. Text is drawn only when textPosition is exactly
     * "top" or "bottom". onProgress receives a message and a percentage of 10, 30, 50, 80 or 100.
     */
    fun generatePoster(
        context: Context, 
        imageFiles: List<File>, 
        posterText: String = "",
        textPosition: String = "bottom",
        textColor: Int = Color.BLACK,
        textSize: Float = 36f, 
        onProgress: ((String, Int) -> Unit)? = null
    ): File? {
        DebugLogger.log("PosterGenerator", "=== generatePoster 开始 ===")
        DebugLogger.log("PosterGenerator", "imageFiles.size = ${imageFiles.size}")
        
        try {
            if (imageFiles.isEmpty()) {
                DebugLogger.log("PosterGenerator", "图像文件列表为空")
                return null
            }
            
            imageFiles.forEachIndexed { index, file ->
                DebugLogger.log("PosterGenerator", "文件[$index]: ${file.absolutePath}, exists=${file.exists()}, isVideo=${isVideoFile(file)}")
            }
            
            val maxPhotos = 9
            // Files after the ninth are dropped without any notice.
            val filesToUse = imageFiles.take(maxPhotos)
            
            onProgress?.invoke("加载照片...", 10)
            
            val bitmaps = mutableListOf<Bitmap>()
            val imageHeights = mutableListOf<Int>()
            
            // A single manager is shared by all video thumbnail lookups in the loop below.
            val storagePathManager = StoragePathManager(context)
            
            for (file in filesToUse) {
                DebugLogger.log("PosterGenerator", "加载文件: ${file.name}")
                // Videos are recognized by file extension only, not by content.
                val bitmap = if (isVideoFile(file)) {
                    getVideoThumbnailBitmap(file, storagePathManager)
                } else {
                    loadHighQualityBitmap(file)
                }
                
                if (bitmap != null) {
                    val originalWidth = bitmap.width
                    val originalHeight = bitmap.height
                    DebugLogger.log("PosterGenerator", "原图尺寸: ${originalWidth}x${originalHeight}")
                    // Height keeps the aspect ratio at 1080 wide and is truncated, e.g. a
                    // 4000×3000 photo gives 3000 × 1080 / 4000 = 810.
                    val scaledHeight = (originalHeight * POSTER_WIDTH.toFloat() / originalWidth).toInt()
                    // Heights are added only for bitmaps that decoded, so imageHeights[i] always
                    // belongs to bitmaps[i] in the drawing loop.
                    imageHeights.add(scaledHeight)
                    DebugLogger.log("PosterGenerator", "缩放后高度: $scaledHeight")
                    
                    val scaledBitmap = Bitmap.createScaledBitmap(bitmap, POSTER_WIDTH, scaledHeight, true)
                    bitmaps.add(scaledBitmap)
                    
                    // createScaledBitmap can return the same instance when the size already
                    // matches, so the source is recycled only when it is a separate object.
                    if (bitmap != scaledBitmap) {
                        bitmap.recycle()
                    }
                } else {
                    DebugLogger.log("PosterGenerator", "加载文件失败: ${file.absolutePath}")
                }
            }
            
            if (bitmaps.isEmpty()) {
                DebugLogger.log("PosterGenerator", "没有有效的图片/视频")
                return null
            }
            
            DebugLogger.log("PosterGenerator", "成功加载 ${bitmaps.size} 个文件")
            onProgress?.invoke("计算布局...", 30)
            
            // Example: a two-line caption at 36f reserves 2 × 46 + 40 = 132 px.
            val textAreaHeight = if (posterText.isNotEmpty()) calculateTextHeight(posterText, textSize) else 0
            DebugLogger.log("PosterGenerator", "文字区域高度: $textAreaHeight")
            val watermarkHeight = 50
            val totalImageHeight = imageHeights.sum()
            // Example: images of 810 and 1440 px plus that 132 px caption and the 50 px strip give
            // a poster 2432 px tall.
            val posterHeight = textAreaHeight + totalImageHeight + watermarkHeight
            
            DebugLogger.log("PosterGenerator", "海报高度: $posterHeight, 图片总高: $totalImageHeight, 文字高: $textAreaHeight")
            
            if (posterHeight <= 0) {
                DebugLogger.log("PosterGenerator", "海报高度无效: $posterHeight")
                return null
            }
            
            DebugLogger.log("PosterGenerator", "创建画布: 宽度=$POSTER_WIDTH, 高度=$posterHeight")
            // ARGB_8888 uses 4 bytes per pixel, so 1080 × 2432 needs about 10.5 MB in memory.
            val posterBitmap = Bitmap.createBitmap(POSTER_WIDTH, posterHeight, Bitmap.Config.ARGB_8888)
            DebugLogger.log("PosterGenerator", "画布创建成功")
            val canvas = Canvas(posterBitmap)
            // The white fill is the background behind the caption area and the watermark strip.
            canvas.drawColor(Color.WHITE)
            
            // This running cursor follows the same order as the height sum: top text, then images,
            // then bottom text.
            var currentY = 0
            
            onProgress?.invoke("合成海报...", 50)
            
            if (posterText.isNotEmpty() && textPosition == "top") {
                DebugLogger.log("PosterGenerator", "绘制顶部文字")
                drawTextOnCanvas(canvas, posterText, POSTER_WIDTH, textAreaHeight, currentY, textColor, textSize)
                currentY += textAreaHeight
            }
            
            bitmaps.forEachIndexed { index, bitmap ->
                DebugLogger.log("PosterGenerator", "绘制图片 $index, Y=$currentY")
                // Drawn at x = 0 with no scaling, because every bitmap is already exactly
                // POSTER_WIDTH wide.
                canvas.drawBitmap(bitmap, 0f, currentY.toFloat(), null)
                currentY += imageHeights[index]
            }
            
            if (posterText.isNotEmpty() && textPosition == "bottom") {
                DebugLogger.log("PosterGenerator", "绘制底部文字")
                drawTextOnCanvas(canvas, posterText, POSTER_WIDTH, textAreaHeight, currentY, textColor, textSize)
                currentY += textAreaHeight
            }
            
            val watermarkPaint = Paint().apply {
                color = Color.GRAY
                this.textAlign = Paint.Align.CENTER
                this.typeface = Typeface.DEFAULT
                isAntiAlias = true
                this.textSize = 16f
            }
            
            // drawText takes a baseline, so for 2432 px the baseline is 2432 − 25 − 5 = 2402,
            // inside the last 50 px.
            val watermarkY = posterHeight - watermarkHeight / 2 - 5
            canvas.drawText(
                "亲在这里 | 总有一张照片，能让过往有迹可循",
                (POSTER_WIDTH / 2).toFloat(),
                watermarkY.toFloat(),
                watermarkPaint
            )
            
            // The sources can be freed now because the canvas has copied their pixels into
            // posterBitmap.
            bitmaps.forEach { it.recycle() }
            
            onProgress?.invoke("压缩海报...", 80)
            
            DebugLogger.log("PosterGenerator", "开始压缩保存海报")
            // posterBitmap is recycled only after this call, because both the hash and the
            // compression read its pixels.
            val posterFile = compressAndSavePosterHighQuality(context, posterBitmap)
            posterBitmap.recycle()
            
            onProgress?.invoke("完成", 100)
            
            DebugLogger.log("PosterGenerator", "=== generatePoster 完成, posterFile=$posterFile ===")
            return posterFile
        } catch (e: Exception) {
            DebugLogger.log("PosterGenerator", "生成海报异常: ${e.message}")
            e.printStackTrace()
            return null
        }
    }
    
    /**
     * Matching ignores case, and a file with no extension is treated as an image.
     */
    private fun isVideoFile(file: File): Boolean {
        val extension = file.extension.lowercase()
        val videoExtensions = setOf("mp4", "mov", "avi", "mkv", "flv", "wmv", "3gp", "m4v")
        return videoExtensions.contains(extension)
    }
    
    /**
     * Video thumbnails are looked up by the video's content hash. An existing thumbnail is loaded;
     * otherwise one is generated at POSTER_WIDTH and loaded. A failed hash or a failed generation
     * gives null.
     */
    private fun getVideoThumbnailBitmap(videoFile: File, storagePathManager: StoragePathManager): Bitmap? {
        return try {
            val videoHash = HashUtils.calculateFileHash(videoFile)
            if (videoHash == null) {
                DebugLogger.log("PosterGenerator", "计算视频哈希失败: ${videoFile.absolutePath}")
                return null
            }
            
            val thumbFile = storagePathManager.getVideoThumbnailFile(videoHash)
            if (!thumbFile.exists()) {
                DebugLogger.log("PosterGenerator", "视频缩略图不存在，尝试生成: ${thumbFile.absolutePath}")
                val generatedThumb = com.galranix.app.utils.ThumbnailGenerator.generateAndSaveVideoThumbnail(
                    videoFile, 
                    storagePathManager, 
                    POSTER_WIDTH
                )
                if (generatedThumb != null && generatedThumb.exists()) {
                    return loadHighQualityBitmap(generatedThumb)
                }
                DebugLogger.log("PosterGenerator", "生成视频缩略图失败")
                return null
            }
            
            DebugLogger.log("PosterGenerator", "加载视频缩略图: ${thumbFile.absolutePath}")
            loadHighQualityBitmap(thumbFile)
        } catch (e: Exception) {
            DebugLogger.log("PosterGenerator", "获取视频缩略图异常: ${e.message}")
            e.printStackTrace()
            null
        }
    }
    
    /**
     * Decodes in two passes: first only the bounds, then the pixels with a power-of-two sample
     * size so a very large photo is never decoded at full size.
     */
    private fun loadHighQualityBitmap(file: File): Bitmap? {
        return try {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeFile(file.absolutePath, options)
            
            // A non-positive size means the file could not be read as an image, and it would also
            // break the scale division in generatePoster.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                DebugLogger.log("PosterGenerator", "图片尺寸无效: ${file.absolutePath}")
                return null
            }
            
            // Limits decoded width to 2160 px. Example: 5000 px wide goes 5000 → 2500 → 1250,
            // stopping at inSampleSize 4.
            val maxWidth = POSTER_WIDTH * 2
            var inSampleSize = 1
            while (options.outWidth / inSampleSize > maxWidth) {
                inSampleSize *= 2
            }
            
            options.apply {
                inJustDecodeBounds = false
                this.inSampleSize = inSampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            
            BitmapFactory.decodeFile(file.absolutePath, options)
        } catch (e: Exception) {
            DebugLogger.log("PosterGenerator", "加载图片异常: ${e.message}")
            e.printStackTrace()
            null
        }
    }
    

    
    /**
     * Height is lines × (textSize + 10) + 40, and the extra 40 px gives padding that
     * drawTextOnCanvas splits evenly by centering.
     */
    private fun calculateTextHeight(text: String, textSize: Float): Int {
        val paint = android.graphics.Paint().apply {
            this.textSize = textSize
            isAntiAlias = true
        }
        
        // The 80 px margin must match drawTextOnCanvas so both measure the same number of lines.
        val lines = wrapText(text, paint, POSTER_WIDTH - 80)
        val lineHeight = (textSize + 10).toInt()
        return lines.size * lineHeight + 40
    }
    
    private fun drawTextOnCanvas(canvas: Canvas, text: String, posterWidth: Int, areaHeight: Int, startY: Int, textColor: Int, textSize: Float) {
        val textPaint = Paint().apply {
            color = textColor
            this.textSize = textSize
            isAntiAlias = true
            textAlign = Paint.Align.LEFT
            typeface = Typeface.DEFAULT
            isDither = true
            isFilterBitmap = true
        }
        
        val lines = wrapText(text, textPaint, posterWidth - 80)
        val lineHeight = (textSize + 10).toInt()
        val totalTextHeight = lines.size * lineHeight
        
        // drawText uses baselines, so adding lineHeight moves the first line down to its bottom
        // edge. With 132 px and two 46 px lines it lands at startY + 20 + 46 = startY + 66.
        var textStartY = startY + (areaHeight - totalTextHeight) / 2 + lineHeight
        
        lines.forEachIndexed { index, line ->
            canvas.drawText(line, 40f, (textStartY + index * lineHeight).toFloat(), textPaint)
        }
    }
    
    /**
     * Wraps character by character with no word breaks. This suits text without spaces, but it
     * splits Latin words anywhere. Newline characters are measured like any other character.
     */
    private fun wrapText(text: String, paint: android.graphics.Paint, maxWidth: Int): List<String> {
        val lines = mutableListOf<String>()
        var currentLine = StringBuilder()
        
        text.forEach { char ->
            currentLine.append(char)
            val width = paint.measureText(currentLine.toString())
            
            // When a character overflows, it is removed, the line is stored, and a new line starts
            // with that character. A character wider than maxWidth still ends up on a line of its
            // own.
            if (width > maxWidth) {
                currentLine.deleteCharAt(currentLine.length - 1)
                if (currentLine.isNotEmpty()) {
                    lines.add(currentLine.toString())
                }
                currentLine = StringBuilder().append(char)
            }
        }
        
        if (currentLine.isNotEmpty()) {
            lines.add(currentLine.toString())
        }
        
        // Makes sure non-empty text always produces at least one line.
        if (lines.isEmpty() && text.isNotEmpty()) {
            lines.add(text)
        }
        
        return lines
    }
    
    /**
     * Saves into a directory chosen from the current time. The file is named by content hash, so
     * an identical poster on the same path overwrites the earlier file.
     */
    private fun compressAndSavePosterHighQuality(context: Context, bitmap: Bitmap): File? {
        return try {
            val storagePathManager = StoragePathManager(context)
            val takenTime = System.currentTimeMillis()
            val targetDir = storagePathManager.getDirectoryByTakenTime(takenTime)
            
            // The name comes from a separate quality-85 encoding, so it depends on the pixels and
            // not on the quality chosen below.
            val hash = generateHash(bitmap)
            val fileName = "${hash}.jpg"
            val posterFile = File(targetDir, fileName)
            
            DebugLogger.log("PosterGenerator", "目标文件: ${posterFile.absolutePath}")
            
            // Tries qualities 95, 90, 85, 80, 75 and 70, six encodings at most, and keeps the
            // first result that fits.
            var quality = 95
            var compressedData: ByteArray? = null
            var bestQuality = quality
            
            // Lower the JPEG quality step by step until the result fits under MAX_FILE_SIZE
            while (quality >= 70) {
                val outputStream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
                val bytes = outputStream.toByteArray()
                DebugLogger.log("PosterGenerator", "压缩质量=$quality, 大小=${bytes.size/1024}KB")
                
                if (bytes.size <= MAX_FILE_SIZE) {
                    compressedData = bytes
                    bestQuality = quality
                    break
                }
                quality -= 5
            }
            
            // If even quality 70 is too large, that output is written anyway, so the file can be
            // larger than MAX_FILE_SIZE.
            if (compressedData == null) {
                val outputStream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream)
                compressedData = outputStream.toByteArray()
            }
            
            // use closes the stream even when the write fails, and the exception then produces
            // null below.
            FileOutputStream(posterFile).use { it.write(compressedData) }
            
            DebugLogger.log("PosterGenerator", "海报已保存: ${posterFile.absolutePath}, 最终质量≈$bestQuality%, 大小: ${compressedData.size/1024}KB")
            
            posterFile
        } catch (e: Exception) {
            DebugLogger.log("PosterGenerator", "保存海报异常: ${e.message}")
            e.printStackTrace()
            null
        }
    
    }
    
    
    /**
     * Produces 64 lowercase hex characters, two per SHA-256 byte.
     */
    private fun generateHash(bitmap: Bitmap): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream)
        val bytes = byteArrayOutputStream.toByteArray()
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(bytes)
        return hashBytes.joinToString("") { "%02x".format(it) }
    }
}
