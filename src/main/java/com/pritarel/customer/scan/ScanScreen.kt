/*
 * Shows a live camera scanner with a gallery fallback, and returns a QR token to whoever waits on
 * ScanHub. Text from live frames or from a picked photo goes through ScanHub.parseQrToken. A
 * non-empty token goes to finish, which submits it to ScanHub and pops the navigator. The done
 * flag lets only the first finish call act, and disposing the screen always submits null.
 * CameraPreviewWithScan owns a single-thread executor and a barcode client, binds preview and
 * analysis to the lifecycle, and hands each frame to scanFrame.
 */
package com.pritarel.customer.scan

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.ImagePicking
import java.util.concurrent.Executors

/**
 * CameraX live preview + ML Kit barcode analysis; resolves the QR and pops back, handing the
 * result to [ScanHub].
 */
@Composable
fun ScanScreen() {
    val ctx = LocalContext.current
    val navigator = ServiceLocator.navigator
    // Starts from the current grant, so a camera that is already allowed skips the request. The
    // permission launcher's result then overwrites it, and that result switches the middle area
    // between camera and fallback.
    var hasPermission by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED)
    }
    // Live analysis can report the same code on several frames before the pop takes effect. The
    // flag makes the first finish call the only one that submits and pops.
    var done by remember { mutableStateOf(false) }

    // Later calls return at once, including the back arrow after a successful scan.
    fun finish(token: String?) {
        if (done) return
        done = true
        ScanHub.submit(token)
        navigator.pop()
    }
    // Leaving any other way (system back) hands null over too, so the waiting caller is released.
    DisposableEffect(Unit) { onDispose { ScanHub.submit(null) } }

    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        hasPermission = it
    }
    // Runs once on entry. If the user denies, the fallback's retry button launches the same
    // request again.
    LaunchedEffect(Unit) {
        if (!hasPermission) permLauncher.launch(Manifest.permission.CAMERA)
    }

    // Pick a photo from the gallery and decode the QR from it in one shot. ML Kit scans
    // the decoded Bitmap directly.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) picker@{ uri ->
        if (uri == null) return@picker
        // A null bitmap means the picked image could not be read. The user gets a toast and the
        // screen stays open.
        val bitmap = ImagePicking.decodeSampled(ctx, uri)
        if (bitmap == null) {
            AppEvents.toast("图片读取失败，请换一张")
            return@picker
        }
        // Close the client in the completion listener so it frees ML Kit resources on both the
        // success and failure paths.
        val scanner = BarcodeScanning.getClient()
        // The bitmap is passed with rotation 0, so it is scanned exactly as decoded.
        scanner.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { codes ->
                val raw = codes.firstOrNull { !it.rawValue.isNullOrEmpty() }?.rawValue
                // Takes the first code with a non-empty raw value and treats no such code as an
                // empty string. An empty parsed token shows a toast instead of finishing.
                val token = ScanHub.parseQrToken(raw.orEmpty())
                if (token.isEmpty()) AppEvents.toast("这张图里没有识别到二维码") else finish(token)
            }
            .addOnFailureListener { AppEvents.toast("二维码识别失败，请换一张") }
            .addOnCompleteListener { runCatching { scanner.close() } }
    }

    Column(Modifier.fillMaxSize().background(Color.Black)) {
        // Custom header.
        Row(
            Modifier.fillMaxWidth().padding(top = rpx(40), start = rpx(8), bottom = rpx(12)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Calls finish(null), so the waiting caller gets null before the pop.
            Text("‹", color = Color.White, fontSize = rpxText(52),
                modifier = Modifier.clickable { finish(null) }.padding(horizontal = rpx(20)))
            Text("扫二维码", color = Color.White, fontSize = rpxText(34), fontWeight = FontWeight.Medium)
        }

        // The weight lets this area fill all height left between the header and the bottom
        // actions.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            if (hasPermission) {
                // Analysis keeps running after an unparseable code, so the same code can raise
                // this toast again on later frames.
                CameraPreviewWithScan { raw ->
                    val token = ScanHub.parseQrToken(raw)
                    if (token.isEmpty()) AppEvents.toast("二维码无法识别，请让门店重新出示") else finish(token)
                }
                // Framing reticle.
                Box(
                    Modifier.align(Alignment.Center).size(rpx(460))
                        .border(rpx(6), Color(0x66FFFFFF), RoundedCornerShape(rpx(32))),
                )
                Text("对准店内二维码", color = Color.White, fontSize = rpxText(26),
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = rpx(220)))
            } else {
                Column(
                    Modifier.align(Alignment.Center).padding(horizontal = rpx(64)),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("需要相机权限", color = Color.White, fontSize = rpxText(34),
                        fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(rpx(16)))
                    Text(
                        "扫码进店需要使用相机识别店内二维码。请在系统设置中允许「示例应用」使用相机。",
                        color = Color(0xB3FFFFFFL), fontSize = rpxText(26), lineHeight = rpxText(26 * 1.6f),
                    )
                    Spacer(Modifier.height(rpx(32)))
                    Box(
                        Modifier.background(Color.White, RoundedCornerShape(rpx(24)))
                            .clickable { permLauncher.launch(Manifest.permission.CAMERA) }
                            .padding(horizontal = rpx(48), vertical = rpx(20)),
                    ) { Text("重试授权", color = Pal.ink, fontSize = rpxText(28)) }
                }
            }
        }

        // Bottom actions
        Row(
            Modifier.fillMaxWidth().padding(top = rpx(16), bottom = rpx(48)),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // The gallery picker needs no camera permission, so this button works even while
            // permission is denied.
            Box(
                Modifier.clip(RoundedCornerShape(rpx(999)))
                    .background(Color(0x26FFFFFF))
                    .clickable { pickImage.launch("image/*") }
                    .padding(horizontal = rpx(44), vertical = rpx(20)),
            ) { Text("从相册选择二维码", color = Color.White, fontSize = rpxText(28)) }
        }
    }
}

/** CameraX preview + ML Kit frame analysis. Calls [onQr] on the first decoded barcode. */
@Composable
private fun CameraPreviewWithScan(onQr: (String) -> Unit) {
    val owner = LocalLifecycleOwner.current
    // A single thread analyzes frames one at a time. Remembering it and the client keeps both
    // across recompositions, and both are released in onDispose when the preview leaves
    // composition.
    val executor = remember { Executors.newSingleThreadExecutor() }
    val scanner = remember { BarcodeScanning.getClient() }
    DisposableEffect(Unit) {
        onDispose {
            runCatching { executor.shutdown() }
            runCatching { scanner.close() }
        }
    }
    // The factory runs once per view. The camera provider arrives asynchronously, and its listener
    // runs on the main executor.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            val previewView = PreviewView(context)
            val providerFuture = ProcessCameraProvider.getInstance(context)
            providerFuture.addListener({
                val provider = providerFuture.get()
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                analysis.setAnalyzer(executor) { frame -> scanFrame(scanner, frame, onQr) }
                runCatching {
                    // Clears earlier use cases from the process-wide provider before binding.
                    // runCatching swallows binding failures, which leaves the preview blank with
                    // no message.
                    provider.unbindAll()
                    provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                }
            }, ContextCompat.getMainExecutor(context))
            previewView
        },
    )
}

/**
 * Every path closes the ImageProxy: at once when it has no media image, otherwise in the
 * completion listener after success or failure. A frame left open would keep CameraX from
 * delivering newer ones.
 */
@SuppressLint("UnsafeOptInUsageError")
private fun scanFrame(scanner: BarcodeScanner, proxy: ImageProxy, onQr: (String) -> Unit) {
    val media = proxy.image
    if (media == null) {
        proxy.close(); return
    }
    // Passing the frame's rotation lets ML Kit read the image in the orientation it was captured
    // in.
    val input = InputImage.fromMediaImage(media, proxy.imageInfo.rotationDegrees)
    scanner.process(input)
        .addOnSuccessListener { codes ->
            val raw = codes.firstOrNull()?.rawValue
            // Only the first detected barcode is checked. If its raw value is empty the frame is
            // ignored, whereas the gallery path searches for the first non-empty one.
            if (!raw.isNullOrEmpty()) onQr(raw)
        }
        .addOnCompleteListener { proxy.close() }
}
