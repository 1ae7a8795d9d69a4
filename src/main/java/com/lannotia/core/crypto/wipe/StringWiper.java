package com.lannotia.core.crypto.wipe;

import java.lang.reflect.Field;

/**
 * Uses reflection to overwrite the characters stored inside a String.
 */
public class StringWiper {  
  
  /** 
   * Prevents instantiation of this exclusively static class. 
   */
  private StringWiper()
  {
  }
  
  
  // Public Methods
  
  public static void wipeString(String s) 
  throws IllegalAccessException
  {
    fillString(s, '*');
  }
  
  public static void fillString(String s, char fillCharacter) 
  throws IllegalAccessException
  {
    char[] schars = null;
    
    // A null argument throws NullPointerException here.
    Class clazz = s.getClass();
    Field[] fields = clazz.getDeclaredFields();
    for (int i = 0; i < fields.length; i++)
    {
      Field field = fields[i];
      // Works only if the String class has a field named "value": a char[], or on Java 9 and
      // later a byte[], whose every byte is then filled. If no such field exists, the method does
      // nothing.
      if (field.getName().equals("value"))
      {
        // setAccessible can throw at runtime when module access rules forbid it.
        field.setAccessible(true);
        if (field.get(s) instanceof byte[])
        {
          java.util.Arrays.fill((byte[]) field.get(s), (byte) fillCharacter);
          break;
        }
        schars = (char[]) field.get(s);
        
        for (int j = 0; j < schars.length; j++)
          schars[j] = fillCharacter;
        
        break;
      }
    }
  }


}
