/*
 * Encrypts and decrypts with SM4 over 16-byte blocks using a 16-byte key, in ECB or CBC mode, with
 * or without PKCS#5 padding. Each public cipher method validates the mode, the key, the data
 * length and, for CBC, the IV. It then walks the data one block at a time through the shared
 * static engine, and in CBC it chains blocks through a private copy of the IV. The padded variants
 * call packData before encrypting. After decrypting they check the tail with isValidPadding before
 * dePackData strips it, so those two steps must stay in that order.
 */
package org.fenvavia.sm4soft.crypto;

import org.fenvavia.sm4soft.sm4.SM4;

/**
* SM4 加密算法
*/
public class SM4Crypto{
	/**
	 * One engine serves every instance and every call; the key is handed to processBlock for each
	 * block rather than stored here.
	 */
	private static final SM4 engine=new SM4();
	/**
	 * Mode codes accepted by every cipher method; any other int is rejected with
	 * ParameterException before any data is touched.
	 */
	public static final int ECB=1;
	public static final int CBC=2;
	
	public SM4Crypto(){
	}
	
	/**
	* 加密不带填充的数据
	* @param mode - 反馈模式，值为ECB或CBC (ECB=1,CBC=2)
	* @param key - 密钥
	* @param iv - 初始化向量，1个分组长度，在ECB模式时可以为null
	* @param plain - 待加密的明文数据,注意长度必须为分组长度的整数倍
	* @return 密文数据
	*/
	public byte[] encrypt(int mode,byte[] key,byte[] iv,byte[] plain) throws ParameterException{
		// 检查参数
		if(mode!=ECB&&mode!=CBC){
			throw new ParameterException("不支持的反馈("+mode+")");
		}
		if(key==null){
			throw new ParameterException("密钥参数为空");
		}
		else if(key.length!=16){
			throw new ParameterException("密钥长度("+key.length+")非法");
		}
		if(plain==null){
			throw new ParameterException("明文参数为空");
		}
		else if(plain.length%16!=0){
			throw new ParameterException("明文长度("+plain.length+")不是分组长度整数倍");
		}
		// Only CBC needs an IV, since mode is known to be ECB or CBC by now; in ECB a null or
		// odd-length iv is accepted and ignored.
		if(mode!=ECB){
			if(iv==null){
				throw new ParameterException("初始化向量参数为空");
			}
			else if(iv.length!=16){
				throw new ParameterException("初始化向量长度("+iv.length+")非法");
			}
		}
		
		byte[] nextIV=iv==null?null:iv.clone();
		byte[] out=new byte[plain.length];
		byte[] block=new byte[16];
		
		// 对称加密
		for(int i=0;i<plain.length;i+=16){
			System.arraycopy(plain,i,block,0,16);
			if(mode==CBC){
				// XOR overwrites block in place and leaves nextIV untouched.
				block=XOR(block,nextIV);
			}
			block=engine.processBlock(true,key,block);
			if(mode==CBC){
				// Cloned because block is refilled from plain on the next pass; sharing the
				// reference would let arraycopy overwrite the chaining value before it is used.
				nextIV=block.clone();
			}
			System.arraycopy(block,0,out,i,16);
		}
		return out;
	}
	
	/**
	* 加密带填充的数据 - 按照PKCS#5标准执行填充
	* @param mode - 反馈模式，值为ECB或CBC (ECB=1,CBC=2)
	* @param key - 密钥
	* @param iv - 初始化向量，1个分组长度，在ECB模式时可以为null
	* @param plain - 待加密的明文数据，无长度要求
	* @return 密文数据
	*/
	public byte[] encrypt_pkcs5(int mode,byte[] key,byte[] iv,byte[] plain) throws ParameterException{
		//检查参数,若有问题则抛出异常
		if(plain!=null){
			plain=packData(plain);//对数据进行pkcs5补位
		}
		if(mode!=ECB&&mode!=CBC){
			throw new ParameterException("不支持的反馈("+mode+")");
		}
		if(key==null){
			throw new ParameterException("密钥参数为空");
		}
		else if(key.length!=16){
			throw new ParameterException("密钥长度("+key.length+")非法");
		}
		if(plain==null){
			throw new ParameterException("明文参数为空");
		}
		else if(plain.length%16!=0){
			throw new ParameterException("明文长度("+plain.length+")不是分组长度整数倍");
		}
		if(mode!=ECB){
			if(iv==null){
				throw new ParameterException("初始化向量参数为空");
			}
			else if(iv.length!=16){
				throw new ParameterException("初始化向量长度("+iv.length+")非法");
			}
		}
		
		byte[] nextIV=iv==null?null:iv.clone();
		byte[] out=new byte[plain.length];
		byte[] block=new byte[16];
		
		// 对称加密
		for(int i=0;i<plain.length;i+=16){
			System.arraycopy(plain,i,block,0,16);
			if(mode==CBC){
				block=XOR(block,nextIV);
			}
			block=engine.processBlock(true,key,block);
			if(mode==CBC){
				nextIV=block.clone();
			}
			System.arraycopy(block,0,out,i,16);
		}
		
		return out;
	}
	
	/**
	 * Mutates x and returns it; y must be at least as long as x, which holds here because both are
	 * 16 bytes.
	 */
	private byte[] XOR(byte[] x,byte[] y){
		for(int i=0;i<x.length;i++){
			x[i]^=y[i];
		}
		return x;
	}
	
	/**
	* 解密不带填充的数据
	* @param mode - 反馈模式，值为ECB或CBC (ECB=1,CBC=2)
	* @param key - 密钥
	* @param iv - 初始化向量，1个分组长度，在ECB模式时可以为null
	* @param plain - 待解密的密文数据，长度必须为分组长度的整数倍
	* @return 明文数据
	*/
	public byte[] decrypt(int mode,byte[] key,byte[] iv,byte[] plain) throws ParameterException{
		// 检查参数
		if(mode!=ECB&&mode!=CBC){
			throw new ParameterException("不支持的反馈("+mode+")");
		}
		if(key==null){
			throw new ParameterException("密钥参数为空");
		}
		else if(key.length!=16){
			throw new ParameterException("密钥长度("+key.length+")非法");
		}
		if(plain==null){
			throw new ParameterException("密文参数为空");
		}
		else if(plain.length%16!=0){
			throw new ParameterException("密文长度("+plain.length+")不是分组长度整数倍");
		}
		if(mode!=ECB){
			if(iv==null){
				throw new ParameterException("初始化向量参数为空");
			}
			else if(iv.length!=16){
				throw new ParameterException("初始化向量长度("+iv.length+")非法");
			}
		}
		
		// Cloned because the loop copies each ciphertext block into nextIV, which would otherwise
		// overwrite the caller's iv array.
		byte[] nextIV=iv==null?null:iv.clone();
		byte[] out=new byte[plain.length];
		byte[] block=new byte[16];
		
		// 对称解密
		for(int i=0;i<plain.length;i+=16){
			System.arraycopy(plain,i,block,0,16);
			// Decrypt first, then XOR with the previous ciphertext block: P_i = D(C_i) XOR
			// C_{i-1}.
			block=engine.processBlock(false,key,block);
			if(mode==CBC){
				block=XOR(block,nextIV);
				// Updated only after the XOR has used the old value, and copied from the input
				// because block now holds plaintext.
				System.arraycopy(plain,i,nextIV,0,16);
			}
			System.arraycopy(block,0,out,i,16);
		}
		
		return out;
	}
	
	/**
	* 解密带填充的数据 - 按照PKCS#5标准执行填充解密
	* @param mode - 反馈模式，值为ECB或CBC (ECB=1,CBC=2)
	* @param key - 密钥
	* @param iv - 初始化向量，1个分组长度，在ECB模式时可以为null
	* @param plain - 待解密的密文数据，长度必须为分组长度的整数倍
	* @return 明文数据，其长度为去除填充后原始明文数据的长度
	*/
	public byte[] decrypt_pkcs5(int mode,byte[] key,byte[] iv,byte[] plain) throws ParameterException{
		//检查参数,若有问题则抛出异常
		if(mode!=ECB&&mode!=CBC){
			throw new ParameterException("不支持的反馈("+mode+")");
		}
		if(key==null){
			throw new ParameterException("密钥参数为空");
		}
		else if(key.length!=16){
			throw new ParameterException("密钥长度("+key.length+")非法");
		}
		if(plain==null){
			throw new ParameterException("密文参数为空");
		}
		else if(plain.length%16!=0){
			throw new ParameterException("密文长度("+plain.length+")不是分组长度整数倍");
		}
		if(mode!=ECB){
			if(iv==null){
				throw new ParameterException("初始化向量参数为空");
			}
			else if(iv.length!=16){
				throw new ParameterException("初始化向量长度("+iv.length+")非法");
			}
		}
		
		byte[] nextIV=iv==null?null:iv.clone();
		byte[] out=new byte[plain.length];
		byte[] block=new byte[16];
		
		// 对称解密
		for(int i=0;i<plain.length;i+=16){
			System.arraycopy(plain,i,block,0,16);
			block=engine.processBlock(false,key,block);
			if(mode==CBC){
				block=XOR(block,nextIV);
				System.arraycopy(plain,i,nextIV,0,16);
			}
			System.arraycopy(block,0,out,i,16);
		}
		
		// Checked before stripping, so dePackData only sees a final byte between 1 and 16 with
		// matching tail bytes; any other tail fails with ParameterException.
		if(!isValidPadding(out)){
			throw new ParameterException("填充数据非法");
		}
		out=dePackData(out);//解密数据进行pkcs#5提取
		return out;
	}
	
	/**
	 * Accepts a non-empty, block-aligned array whose last byte n is 1..16 and whose last n bytes
	 * all equal n; for example, a tail of 03 03 03 passes and 02 03 03 fails. Differences are ORed
	 * into diff, so the whole tail is scanned with no early exit.
	 */
	private boolean isValidPadding(byte[] data){
		if(data.length==0||data.length%16!=0){
			return false;
		}
		// Masked so the byte reads as 0..255; without the mask, 0x80 and above would come out
		// negative.
		int fillNum=data[data.length-1]&0xff;
		if(fillNum<1||fillNum>16){
			return false;
		}
		int diff=0;
		for(int i=data.length-fillNum;i<data.length;i++){
			diff|=(data[i]&0xff)^fillNum;
		}
		return diff==0;
	}
	
	/**
	* 待加密原文进行pkcs5补, 补够16的整数倍
	* @param inData - 需要进行填充的数据
	* @return 填充好的byte[]型数据
	*/
	public byte[] packData(byte[] inData){
		// Pads to the next multiple of 16 with fillNum bytes, each equal to fillNum. For example,
		// 5 bytes gain eleven 0x0B bytes, while an empty array or 32 bytes gain a full block of
		// sixteen 0x10 bytes, so the output is 1 to 16 bytes longer than the input.
		int inDataLen=inData.length; //原文长度
		int fillNum=0; //须要补的位数
		
		//计算inData须要进行填充的位数
		if(inDataLen<16){
			fillNum=16-inDataLen;
		}
		else{
			fillNum=16-(inDataLen%16);
		}
		if(fillNum==0){
			fillNum=16;
		}
		byte[] fillData=new byte[fillNum];//单纯填充byte数据
		for(int i=0;i<fillNum;i++){
			fillData[i]=(byte)fillNum; //填充byte为填充数(16进制)
		}
		byte[] outData=new byte[inDataLen+fillNum];
		System.arraycopy(inData,0,outData,0,inDataLen);
		System.arraycopy(fillData,0,outData,inDataLen,fillNum);
		return outData;
	}
	
	/**
	* 解密后, 提取pkcs5数据
	* @param inData - 需要进行提取填充的数据
	* @return 提取pkcs5填充之后的原文
	*/
	public byte[] dePackData(byte[] inData){
		//取出真实数据
		int inDataLen=inData.length;
		// The last byte is taken as the pad count with no range check here; decrypt_pkcs5 has
		// already confirmed it is 1..16. For example, 32 bytes ending in 0x05 yield 27. An empty
		// array throws ArrayIndexOutOfBoundsException.
		int fillNum=inData[inDataLen-1];
		int outLen=inDataLen-fillNum;
		byte[] outData=new byte[outLen];
		for(int i=0;i<outLen;i++){
			outData[i]=inData[i];
		}
		return outData;
	}
}
