package com.privarex.camera;

public class FactoryManager {
	
	public static native Object findFactory(Class<?> rootClass);
	
	// Looks up the registered factory for rootClass and calls its getInstance().
	@SuppressWarnings("unchecked")
	public static <T> T getComponentInstance(Class<?> rootClass) {
		try {
			// getInstance is looked up on rootClass and invoked on the found factory, so pass the
			// IFactory interface.
			return (T)rootClass.getMethod("getInstance").invoke(findFactory(rootClass));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static native boolean registerFactory(Object factory);
	public static native boolean unregisterFactory(Object factory);

}
