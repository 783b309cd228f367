/*
 * Defines classes from its own URLs before asking the parent, and on dispose strips references out
 * of the static fields of those classes. loadClass returns a class already defined here, else
 * findClass reads the matching ".class" resource from this loader's URLs and defines it with one
 * shared protection domain, and only a ClassNotFoundException sends the name on to the inherited
 * parent-first lookup. dispose repeats cleanup passes until two passes in a row report the same
 * class count. Each pass reads ClassLoader's private "classes" list by reflection. It then clears
 * this loader's objects out of arrays and collections held in static fields, empties static maps,
 * nulls static fields whose values belong to this loader, and finally unhooks UIManager listeners
 * whose classes this loader defined.
 */
package com.beltavia.tm.bootstrap.impl;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Class loader that looks up classes in its own class path first and
 * falls back to the parent. On dispose it tries to release the static
 * state held by the classes it has loaded.
 */

public final class BootstrapCl extends URLClassLoader {

	//-------------------------------------------------------------------------
	// Member Fields
	//-------------------------------------------------------------------------
	private final Logger LOGGER = LoggerFactory.getLogger(getClass());
	/**
	 * Given to every class this loader defines; dispose sets it to null, so a class defined after
	 * dispose gets null here, which defineClass replaces with a default domain.
	 */
	private ProtectionDomain m_localProtectionDomain = null;
	/**
	 * Read only in cleanup, where true suppresses the warnings about a missing "classes" field on
	 * ClassLoader.
	 */
	private final boolean jvm9plus;
	
	//-------------------------------------------------------------------------
	// Constructors
	//-------------------------------------------------------------------------
	public BootstrapCl(URL[] jarUrls, ClassLoader parentClassLoader, boolean jvm9plus) { 
		super(jarUrls, parentClassLoader);
		// The field initializer has already set the domain to null, so a fresh domain is always
		// built here.
		this.m_localProtectionDomain = getLocalProtectionDomain();
		this.jvm9plus = jvm9plus;
		LOGGER.info("Bootstrap class loader is created");
	}
	
	//-------------------------------------------------------------------------
	// Methods
	//-------------------------------------------------------------------------
	public void extendClassPath(File cpEntry) throws MalformedURLException { 
	     // Exposes the protected addURL; the new entry is searched after the URLs already present.
	     addURL(cpEntry.toURI().toURL()); 
	} 
	
	// This helper method creates a class object for the given type
	// using this class loader.
	public Object getClass ( String className ) {
		// Loads through this loader's local-first lookup and calls the no-argument constructor;
		// any Throwable, such as a missing constructor or an exception it throws, is logged and
		// turned into null, so callers must check for null.
		try {
			Class<?> c = loadClass(className);
			return c.getDeclaredConstructor().newInstance();
		} catch (Throwable t) {
			LOGGER.warn("Unable to create new instance of class: " + className, t);
		}
		return null;
	}

	@Override
	public synchronized Class<?> loadClass(String name) throws ClassNotFoundException 
	{
		try
		{
			// A name defined here before is returned as is, since defining the same name twice
			// would throw a LinkageError.
			Class<?> c = findLoadedClass(name);
			if(c != null)
			{
				return c;
			}
			// Only ClassNotFoundException triggers the parent fallback, whose parent-first search
			// calls this findClass again if the parent fails; a LinkageError or ClassFormatError
			// from defineClass reaches the caller unchanged.
			return findClass (name);
		}
		catch(ClassNotFoundException cnf)
		{
			// If class cannot be found -
			// forward the call up a hierarchy
			return super.loadClass(name);
		}
  	}
	
	@Override
	protected Class<?> findClass ( String name ) throws ClassNotFoundException {
		// For example "com.x.Outer$Inner" becomes "com/x/Outer$Inner.class".
		String path = name.replace('.', '/').concat(".class");
		// findResource searches only this loader's URLs, never the parent, which is what puts
		// local classes first.
		URL classUrl = findResource(path);
		if (classUrl != null) {
			try {
				return (Class<?>) loadClass(name, classUrl);
			} catch (IOException e) {
				// A read failure becomes ClassNotFoundException so loadClass falls back to the
				// parent instead of failing.
				throw new ClassNotFoundException("Failed to read bytes of class '" + name + "'.", e);
			}
		}
		throw new ClassNotFoundException(name);
	}
	
	
	protected Object loadClass (String className, URL url) throws IOException {
		// Define package
		int i = className.lastIndexOf('.');
		if (i != -1) {
			String pkgname = className.substring(0, i);
			try {
				// definePackage throws IllegalArgumentException once the package already exists
				// here, so the second and later classes of a package ignore it; no specification,
				// implementation or seal data is recorded.
				definePackage(pkgname, null, null, null, null, null, null, null);
			} catch (IllegalArgumentException e) {
			}

		}
		Class<?> clazz = null;
		try (InputStream is = url.openStream()) {
			byte bytecodes[] = loadClassBytes(is);
			// Errors from defineClass are not IOExceptions and pass through the catch below
			// untouched.
			clazz = defineClass(className, bytecodes, 0, bytecodes.length, m_localProtectionDomain);
		} catch (IOException e) {
			throw new IOException("Failed to load class bytes", e);
		}
		return clazz;
	}
	
	/**
	Load class bytes from an input stream.
	 * @param is
	 * @return class byte code
	 * @throws IOException in case of IO exception
	 */
	private static byte[] loadClassBytes(InputStream is) throws IOException 
	{
		try (ByteArrayOutputStream os = new ByteArrayOutputStream())
		{
			// Reads up to 65535 bytes per call until read returns -1; a 70000-byte class needs at
			// least two reads.
			final int chunkSize = 0xffff;
			byte[] buffer = new byte[chunkSize];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			os.flush();
			return os.toByteArray();
		}
	}

	/**
	 * Builds the domain only while the field is null, with no code location, certificates,
	 * permissions, loader or principals.
	 */
	private synchronized ProtectionDomain getLocalProtectionDomain() 
	{		
		if (m_localProtectionDomain == null) 
		{
			CodeSource cs = new CodeSource(null, (Certificate[]) null);
			m_localProtectionDomain = new ProtectionDomain(cs, null, null, null);
		}
		return m_localProtectionDomain;
	}
	
	/**
	 * Counts 12 then 12 stop after two passes, 12, 14, 14 after three, and a first pass returning
	 * 0 stops at once.
	 */
	public void dispose() {
		m_localProtectionDomain = null;
		int lastRunCounter = 0;
		int newRunCounter = cleanup();
		// Resolving field types and reading static fields can load and initialize more classes
		// through this loader, growing the list, hence the repeat until the count settles.
		while(lastRunCounter != newRunCounter)
		{
			lastRunCounter = newRunCounter;
			newRunCounter = cleanup();
		}
	}
	
	/**
	 * Returns the size of the class snapshot, or 0 when the "classes" field cannot be read;
	 * UIManager clearing runs either way.
	 */
	private int cleanup()
	{
		int retval = 0;
		try
		{
			List<Class<?>> classes = null;
			Field fldClasses = null;
			try
			{
				// When this lookup throws, fldClasses stays null and the pass clears only
				// UIManager listeners.
				fldClasses = ClassLoader.class.getDeclaredField("classes");
			}
			catch(Throwable t)
			{
				if(!jvm9plus)
				{
					LOGGER.warn("Failed to find classes for the BootstrapCl class loader");
				}
			}
			if(fldClasses != null)
			{
				fldClasses.setAccessible(true);
				Object classesList = fldClasses.get(this);
				if(classesList instanceof List)
				{
					classes = (List<Class<?>>)classesList;
					// Copied to an array because walking fields below can define new classes and
					// change the live list.
					Class<?>[] clsArray = new Class<?>[classes.size()];
					clsArray = classes.toArray(clsArray);
					// Taken before any clearing, so the full count is returned even if the loop
					// aborts.
					retval = clsArray.length;
					LOGGER.debug("Cleaning up {} local classes", clsArray.length);
					for (Class<?> cls : clsArray)
					{
						Field[] fields = new Field[0];
						try
						{
							// A NoClassDefFoundError while resolving field types is ignored
							// silently and leaves the class with no fields to process.
							fields = cls.getDeclaredFields();
						}
						catch(NoClassDefFoundError e)
						{
						}
						catch(Throwable e)
						{
							LOGGER.warn("Failed to get fields for class {}", cls.getName());
						}
						for (Field fld : fields)
						{
							int fldModifiers = fld.getModifiers();
							// Instance fields are reached only through nullInstance on elements of
							// static arrays, collections and maps.
							if(Modifier.isStatic(fldModifiers))
							{
								// Skipping primitive fields
								Class<?> fldType = fld.getType();
								if(fldType.isPrimitive())
								{
									continue;
								}
								fld.setAccessible(true);
								Object fldValue = null;
								try
								{
									fldValue = fld.get(null);
								}
								catch(Throwable e)
								{
									continue;
								}
								// Skip NULL assigned fields as resources are already released
								if(fldValue == null)
								{
									continue;
								}
								// clearArray returns true for every array it handles or
								// deliberately skips, so arrays reach the steps below only if
								// clearArray failed.
								if(clearArray(fldValue))
								{
									// Skipping the rest of processing
									continue;
								}
								// A collection loses only this loader's elements while a map is
								// emptied completely; the field itself is still nulled below if
								// the container's own class came from this loader.
								if(isCollection(fldValue))
								{
									clearCollection(fldValue);
								}
								else if(isMap(fldValue))
								{
									clearMap(fldValue);
								}
								Class<?> valueClass = fldValue.getClass();
								// Identity comparison with this loader; a value whose class the
								// bootstrap loader defined has a null loader and never matches.
								if(equals(valueClass.getClassLoader()) || 
								   equals(fldValue))
								{
									// try to set the value to null
									if(Modifier.isFinal(fldModifiers))
									{
										// Field.set rejects static final fields even after
										// setAccessible, so those go through
										// resetStaticFinalField.
										try
										{
											resetStaticFinalField(fld);
										}
										catch(Throwable e)
										{
											LOGGER.warn("Failed to clear final static field " + fld.getName(), e);
										}
									}
									else
									{
										try
										{
											fld.set(null, null);
										}
										catch(Throwable e)
										{
											LOGGER.warn("Failed to clear field " + fld.getName(), e);
										}
									}
								}
							}
						}
					}
				}
				else
				{
					LOGGER.info("classes member is not a List -> {}", classesList.getClass());
				}									
			}
			else if(!jvm9plus)
			{
				LOGGER.info("Member classes not found on the ClassLoader");
			}			
		}
		catch(Throwable e)
		{
			// An unexpected error ends the pass but still lets clearUIManager run and returns the
			// count already taken.
			LOGGER.error("Unexpected Exception in class loader dispose", e);
		}
		clearUIManager();
		return retval;
	}
	
	/**
	 * Reaches UIManager's private look-and-feel state through getLAFState and its changeSupport
	 * field, then removes through the public removePropertyChangeListener each listener whose
	 * class this loader defined; a changeSupport that is null or not a PropertyChangeSupport
	 * leaves everything in place, and failures are logged, not thrown.
	 */
	private void clearUIManager()
	{
		// Dispose of the UIManager
		try
		{
			// Find the UIManager property listener that is bootstrap class loader
			// specific
			Method mtdGetLAFState = UIManager.class.getDeclaredMethod("getLAFState");
			mtdGetLAFState.setAccessible(true);
			Object lafState = mtdGetLAFState.invoke(null);
			Class<?> lafStateClass = lafState.getClass();
			Field fldChangeSupport = lafStateClass.getDeclaredField("changeSupport");
			fldChangeSupport.setAccessible(true);
			Object objChangeSupport = fldChangeSupport.get(lafState);
			if(objChangeSupport instanceof PropertyChangeSupport)
			{
				PropertyChangeSupport pcs = (PropertyChangeSupport)objChangeSupport;
				// Let's find the listener created by the bootstrap class loader
				// and disconnect it
				PropertyChangeListener[] listeners = pcs.getPropertyChangeListeners();
				ArrayList<PropertyChangeListener> listenersToDelete = new ArrayList<>();
				for(PropertyChangeListener pcl: listeners)
				{
					if(equals(pcl.getClass().getClassLoader()))
					{
						listenersToDelete.add(pcl);
					}
				}
				for(PropertyChangeListener pcl: listenersToDelete)
				{
					UIManager.removePropertyChangeListener(pcl);
				}
				listenersToDelete.clear();
			}
		}
		catch(Throwable e)
		{
			LOGGER.error("Exception clearing UIManager", e);
		}		
		
	}
	
	/**
	 * Clears the FINAL bit in Field's private modifiers, writes null through a field accessor from
	 * sun.reflect.ReflectionFactory, and only if that part throws falls back to field.set;
	 * exceptions from the modifiers step reach the caller.
	 */
	private void resetStaticFinalField(Field field) 
			throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		field.setAccessible(true);

		Field modifiersField = Field.class.getDeclaredField("modifiers");
		modifiersField.setAccessible(true);
		int modifiers = modifiersField.getInt(field);
		// A public static final field has 0x19; removing FINAL (0x10) leaves 0x09.
		modifiers &= ~Modifier.FINAL;
		modifiersField.setInt(field, modifiers);
		
	    boolean useDirectMethod = false;
		try
	    {
	        Class<?> reflectionFactoryClass = Class.forName("sun.reflect.ReflectionFactory");
	        Method mtdGetReflectionFactory = reflectionFactoryClass.getMethod("getReflectionFactory");
	        mtdGetReflectionFactory.setAccessible(true);
	        Object reflectionFactory =  mtdGetReflectionFactory.invoke(null);
	        
	        Method mtdNewFieldAccessor= reflectionFactoryClass.getMethod("newFieldAccessor", Field.class, boolean.class);
	        mtdNewFieldAccessor.setAccessible(true);
	        Object fa =  mtdNewFieldAccessor.invoke(reflectionFactory, field, Boolean.FALSE);
	        Method mtdSet= fa.getClass().getMethod("set", Object.class, Object.class);
	        mtdSet.setAccessible(true);
	        mtdSet.invoke(fa, null, null);
	    }
	    catch(Throwable e)
	    {
	    	// If the above code failed use the field set method.
	    	LOGGER.error("Failed to reset field", e);
	    	useDirectMethod = true;
	    }		
	    if(useDirectMethod)
	    {
	    	try
	    	{
	    		// An IllegalAccessException here is ignored silently; other exceptions still reach
	    		// the caller.
	    		field.set(null, null);
	    	}
	    	catch(IllegalAccessException e)
	    	{
	    	}
	    }
	}
	
	/**
	 * Acts only on objects whose class this loader defined: each non-primitive field declared by
	 * that exact class, not its superclasses, whose value also belongs to this loader is set to
	 * null; a failure is logged and the next field is tried.
	 */
	private void nullInstance( Object instance)
	{
		if(instance == null) return;
		if(equals(instance.getClass().getClassLoader()) == false)
		{
			return;
		}
        Field[] fields = instance.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) 
        {
            Field field = fields[i];
            int mods = field.getModifiers();
            if(field.getType().isPrimitive())
            {
            	continue;
            }
            try
            {
                field.setAccessible(true);
                Object value = field.get(instance);
                if (null != value) 
                {
                	Class<?> valueClass = value.getClass();
                	if(equals(valueClass.getClassLoader()))
                	{
	                    if (Modifier.isStatic(mods) && Modifier.isFinal(mods))
	                    {
	                    	// Final static -> use reflection to null the field
	                    	resetStaticFinalField(field);
	                    }
	                    else
	                    {
	                    	field.set(instance, null);
	                    }
                	}
                }
            }
            catch(Throwable t)
            {
    			LOGGER.warn("Could not set field " + field.getName() + " to null in object instance of class " + instance.getClass().getName(),  t);
            }
        }
    }
	
	/**
	 * Returns false for non-arrays or when clearing throws, else true. Primitive arrays and arrays
	 * whose component type another loader defined are left untouched, so an Object[] holding this
	 * loader's objects is skipped because Object's loader is null.
	 */
	private boolean clearArray( Object fldValue)
	{
		try
		{
			// Get the elements in a non-generic way
			if (fldValue.getClass().isArray() == false)
			{
				return false;
			}
			Class<?> arrayType = fldValue.getClass().getComponentType();
			if(arrayType.isPrimitive())
			{
				return true;
			}
			if(equals(arrayType.getClassLoader()) == false)
			{
				return true;
			}
			int arrayLength = Array.getLength(fldValue);
			for (int i = 0; i < arrayLength; i++) 
			{
				try
				{
					nullInstance(Array.get(fldValue, i));
				}
				catch(Throwable t)
				{
					// Try our best job 
				}
				// The slot is cleared even when nullInstance failed for that element.
				Array.set(fldValue, i, null);
			}
			return true;
		}
		catch(Throwable e)
		{
			LOGGER.error("Failed to dispose array", e);
		}
		return false;
	}
	
	private boolean isCollection( Object fldValue)
	{
		if(fldValue instanceof Collection<?>)
		{
			return true;
		}
		return false;
	}

	private boolean isMap( Object fldValue)
	{
		if(fldValue instanceof Map<?,?>)
		{
			return true;
		}
		return false;
	}

	/**
	 * Iterates a toArray snapshot so removal does not disturb it; an element present twice is
	 * removed twice, and a collection that rejects remove only logs a warning. cleanup ignores the
	 * returned flag.
	 */
	private boolean clearCollection( Object fldValue)
	{
		boolean removed = false;
		try
		{
			Collection<?> collection = (Collection<?>)fldValue;
			Object[] array = collection.toArray(new Object[collection.size()]);
			for(int i = 0; i < array.length; i++)
			{
				try
				{
					Object candidate = array[i];
					if(candidate == null)
					{
						continue;
					}
					Class<?> candidateClass = candidate.getClass();
					if(equals(candidateClass.getClassLoader()))
					{
						try
						{
							collection.remove(candidate);
							LOGGER.debug("Removed element [{}] from the collection [{}]", candidateClass.getName(), collection.getClass().getName());
							nullInstance(candidate);
							removed = true;
						}
						catch(Throwable e)
						{
							LOGGER.warn("Failed to remove element [{}] from the collection [{}]", candidateClass.getName(), collection.getClass().getName(), e);
						}
					}
				}
				catch(Exception e)
				{
					// Try best efforts
				}
			}
			return removed;
		}
		catch(Throwable e)
		{
			LOGGER.error("Failed to clear collection", e);
		}
		return false;
	}
	
	/**
	 * Nulls the fields of this loader's keys and values, then clears the whole map, including
	 * entries from other loaders; returns false if the snapshot or clear throws, for example on a
	 * map that cannot be modified.
	 */
	private boolean clearMap( Object fldValue)
	{
		try
		{
			Map<?,?> map = (Map<?,?>)fldValue;
			// Get Map.Entry set
			Object[] array = map.entrySet().toArray(new Object[map.size()]);
			for(int i = 0; i < array.length; i++)
			{
				try
				{
				
					// Get the Map.Entry object
					if(array[i] instanceof Map.Entry<?, ?>)
					{
						Map.Entry<?,?> entry = (Map.Entry<?,?>)array[i];
						nullInstance(entry.getKey());
						nullInstance(entry.getValue());
					}
					else
					{
						LOGGER.error("Element of Map entry set is not a Map.Entry");
					}
				}
				catch(Exception e)
				{
					// Try best efforts
				}
			}
			map.clear();
			return true;
		}
		catch(Throwable e)
		{
			LOGGER.error("Failed to clear collection", e);
		}
		return false;
	}

}
