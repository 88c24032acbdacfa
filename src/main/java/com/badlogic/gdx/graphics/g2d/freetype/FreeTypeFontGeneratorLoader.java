/*
 * Loads a FreeTypeFontGenerator as an asset, synchronously and with no dependencies. A file with
 * the extension gen is not opened itself: the generator opens the sibling file whose name is that
 * file's name minus the extension. Any other file is opened directly.
 */
package com.badlogic.gdx.graphics.g2d.freetype;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.SynchronousAssetLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;

public class FreeTypeFontGeneratorLoader extends SynchronousAssetLoader<FreeTypeFontGenerator, FreeTypeFontGeneratorLoader.FreeTypeFontGeneratorParameters> {
	public FreeTypeFontGeneratorLoader (FileHandleResolver resolver) {
		super(resolver);
	}

	@Override
	public FreeTypeFontGenerator load (AssetManager assetManager, String fileName, FileHandle file, FreeTypeFontGeneratorLoader.FreeTypeFontGeneratorParameters parameters) {
		FreeTypeFontGenerator result;
		// Example: fonts/title.ttf.gen has nameWithoutExtension title.ttf, so the generator reads
		// fonts/title.ttf.
		if(file.extension().equals("gen")) {
			result=new FreeTypeFontGenerator(file.sibling(file.nameWithoutExtension()));
		}
		else {
			result=new FreeTypeFontGenerator(file);
		}
		return result;
	}

	@Override
	public Array<AssetDescriptor> getDependencies (String fileName, FileHandle file, FreeTypeFontGeneratorLoader.FreeTypeFontGeneratorParameters parameters) {
		// Null tells the asset manager that nothing has to be loaded first.
		return null;
	}

	public static class FreeTypeFontGeneratorParameters extends AssetLoaderParameters<FreeTypeFontGenerator> {}
}
