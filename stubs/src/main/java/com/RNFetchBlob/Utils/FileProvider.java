// Stand-in for react-native-blob-util's (RNFetchBlob) FileProvider: an empty subclass that hands everything on to androidx's FileProvider.
package com.RNFetchBlob.Utils;

public class FileProvider extends androidx.core.content.FileProvider {
}
