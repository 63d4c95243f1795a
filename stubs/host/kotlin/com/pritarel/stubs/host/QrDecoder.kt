/*
 * STAND-IN — ML Kit's on-device barcode decoder. Its native code needs a device; under this host
 * BarcodeScanning.getClient() hands out this scanner instead (a Robolectric shadow, named in
 * StartApp's @Config). It decodes the image's bitmap with ZXing and answers the code's text as the
 * barcode's raw value, or no barcode. Only bitmaps are read: the camera's frames (CameraX) need a
 * device that isn't here. stubs/host/store-qr.png holds store 栖木妆造·西湖店's token (qr-a12).
 * On a device ML Kit's init provider (MlKitInitProvider, in the merged manifest) sets up ML Kit's
 * context as the app starts, which InputImage needs; Robolectric starts no providers, so
 * getClient() does that first.
 */
package com.pritarel.stubs.host

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.Image
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.MlImage
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.interfaces.Detector
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(BarcodeScanning::class)
class QrDecoder {
    companion object {
        @JvmStatic
        @Implementation
        fun getClient(): BarcodeScanner {
            MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication())
            return BitmapScanner()
        }
    }

    private class BitmapScanner : BarcodeScanner {
        override fun process(image: InputImage): Task<List<Barcode>> = process(image.bitmapInternal!!, 0)

        override fun process(bitmap: Bitmap, rotation: Int): Task<List<Barcode>> {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val picture = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
            val text = try {
                MultiFormatReader().decode(picture, mapOf(DecodeHintType.TRY_HARDER to true)).text
            } catch (_: ReaderException) {
                null
            }
            return Tasks.forResult(listOfNotNull(text?.let(::barcode)))
        }

        /** A barcode whose raw and display values are [text]; it tells nothing else. */
        private fun barcode(text: String): Barcode {
            val source = Proxy.newProxyInstance(BarcodeSource::class.java.classLoader, arrayOf(BarcodeSource::class.java)) { _, method, _ ->
                when (method.name) {
                    "getRawValue", "getDisplayValue" -> text
                    "getFormat" -> Barcode.FORMAT_UNKNOWN
                    "getValueType" -> Barcode.TYPE_TEXT
                    else -> null
                }
            }
            return Barcode(source as BarcodeSource)
        }

        override fun process(image: MlImage): Task<List<Barcode>> = noCamera()
        override fun process(image: Image, rotation: Int): Task<List<Barcode>> = noCamera()
        override fun process(image: Image, rotation: Int, matrix: Matrix): Task<List<Barcode>> = noCamera()
        override fun process(buffer: ByteBuffer, width: Int, height: Int, rotation: Int, format: Int): Task<List<Barcode>> = noCamera()
        private fun noCamera(): Task<List<Barcode>> = Tasks.forException(UnsupportedOperationException("no camera frames on this host"))

        override fun getDetectorType() = Detector.TYPE_BARCODE_SCANNING
        override fun getOptionalFeatures(): Array<Feature> = emptyArray()
        override fun close() = Unit
    }
}
