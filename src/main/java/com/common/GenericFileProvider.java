package com.common;

import android.support.v4.content.FileProvider;

/**
 * 通用 FileProvider
 */
public class GenericFileProvider extends FileProvider {
}
