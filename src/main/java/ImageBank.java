/*
 * Loads a packed resource file into memory once, at construction, and decodes images from it on
 * demand. The file holds a 3-byte header string, a short image count, one int size per image, one
 * length-prefixed name per image, and then all image bytes back to back. getImage checks the
 * ImageCache first; only on a miss does it find the name in the name table and decode that image's
 * slice of the byte array, then stores the result in the cache. clearCache empties only the cache
 * and keeps the raw bytes, so later lookups can decode the images again.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * <code>ImageBank</code> 是用来储存并管理图片资源
 */

public final class ImageBank
{
   
    /**
     * Every image's encoded bytes back to back; sizes[i] and offsets[i] mark the slice that
     * belongs to names[i].
     */
    private byte[] data;
  	private int[] sizes;		//图片资料长度
	/**
	 * offsets[i] is the sum of the sizes of images 0 to i-1.
	 */
	private int[] offsets;	//图片资料偏移量
	private String[] names;
   
    //利用快取记忆来管理图片
    private ImageCache cache;
    
    /**
     * Set from the header; findIndex scans only this many names.
     */
    private int count;
    private int cacheSize;
    private char prefix; //图片的前缀名   
    private String header; //档案標題字串
       
    public ImageBank( char prefix, int cacheSize )
    {       
        this.prefix = prefix;   
        InputStream fis = null;       
        DataInputStream dis = null;
        try
        {
            // The path is a slash plus the prefix character, so prefix 'a' opens "/a".
            fis = GameCore.openResource( "/".getClass(), "/".concat( String.valueOf( prefix ) ) );
            dis = new DataInputStream( fis );
        }
        catch( Exception e )
        {
            // If opening fails, dis stays null, so the first read below throws, and that exception
            // is caught and printed there.
            e.printStackTrace();
        }        
       
        this.cacheSize = cacheSize;        
        // The cache is built before any reading, so it exists even when the file cannot be read.
        cache = new ImageCache( cacheSize );
       
        try
        {
            //读取档头标题字串
            byte[] h = new byte[3];
            // readFully blocks until exactly 3 bytes arrive, or throws EOFException.
            dis.readFully( h );
            header = new String( h );
            DebugLog.log( "bin FileHead : " + header );
           
            //   读取图片数量
            count = dis.readShort();
           
            sizes = new int[count];
            offsets = new int[count];
            names = new String[count];
           
            //读取各图片大小并计算偏移量
            int total = 0;
            // Example: sizes 100, 50, 30 give running totals 100, 150, 180, so offsets are 0, 100,
            // 150 and data is 180 bytes long.
            for( int i = 0; i < count; i++ )
            {
                sizes[i] = dis.readInt();
                total += sizes[i];
                offsets[i] = total - sizes[i];
            }
          
            //   读取图片名称
            for( int i = 0; i < count; i++ )
            {
                // The length is one signed byte, so valid name lengths are 0 to 127.
                int nameLength = dis.readByte();
                byte[] b = new byte[nameLength];
                dis.readFully( b );
                names[i] = new String( b );
            }
           
            data = new byte[total];
            // The image bytes follow the name table directly and are read in one call of exactly
            // total bytes.
            dis.readFully( data );
            dis.close();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

  
    /**
     * 图片汇入或存取
     * @param name - 图片的名称
     * @return 图片。没有图片时传回null
     */
    public final Image getImage( String name )
    {
        //首先读取快取画面记忆体
        Image img = (Image)cache.get( name );
       
        //如果快取中没画面，直接从档案记忆体中读取。
        //如果有画面，直接返回该画面。
        if( img != null )
        {
            // A cache hit skips decoding entirely.
            return img;
        }
       
        int index = findIndex( name );
       
        if( index >= 0 )
        {
            // Decodes only the slice at offsets[index] of length sizes[index].
            img = Image.createImage( data, offsets[index], sizes[index] );
           
            //存入快取记忆体
            cache.put( img, name );
            return img;
        }
       
        return null;
    }

    /**
     * Linear scan that returns the first exact match, or -1 when no name matches.
     */
    private int findIndex( String name )
    {
        for( int i = 0; i < count; i++ )
        {
            if( names[i].equals( name ) )
            {
                return i;
            }
        }
       
        return -1;    
    }

   
   
    /**
     * 清除画面记忆体
     */
    public final void clearCache()
    {
        cache.clear();
    }
}
