// Stand-in for the JavaSteam library's depot chunk: holds the VZip decoder that the app sets.
package `in`.dragonbra.javasteam.steam.cdn

object DepotChunk {
    @JvmStatic var vzipDecoder: ((ByteArray, Int, ByteArray) -> Int)? = null
}
