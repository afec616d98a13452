/*
 * Fetches an encoded image from a local file by opening the request's source file as a stream. The
 * stream and the file's byte length go to the inherited decodeStream, and the producer name
 * identifies this fetcher.
 */
package unnamed

import com.facebook.imagepipeline.request.ImageRequest
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.concurrent.Executor

class LocalFileFetchProducer(executor: Executor, pooledByteBufferFactory: PooledByteBufferFactory) :
    BaseFetchProducer(executor, pooledByteBufferFactory) {
    @Throws(FileNotFoundException::class)
    override fun fetchEncodedImage(imageRequest: ImageRequest): EncodedImage {
        val inputStream: InputStream = FileInputStream(imageRequest.getSourceFile().toString())
        return decodeStream(inputStream, imageRequest.getSourceFile().length().toInt())
    }

    override fun getProducerName(): String {
        return PRODUCER_NAME
    }

    companion object {
        const val PRODUCER_NAME = "LocalFileFetchProducer"
    }
}
