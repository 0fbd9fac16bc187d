/*
 * Decodes the VZip data from inputOffset to the end of input into output.
 */
package org.jalvedex.port

internal object VzipDecoder {
    operator fun invoke(input: ByteArray, inputOffset: Int, output: ByteArray) =
        SteamChunkCodec.decodeVzip(input.copyOfRange(inputOffset, input.size), input.size - inputOffset, output)
}
