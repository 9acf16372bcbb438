/*
 * Implements the same Card operations as SM2Algorithm entirely in Java, through SM2Signer and
 * SM3Digest, with no native library; opening and closing the device are therefore no-ops that
 * return 0. Each reply begins with a four-byte status field, 0 for success and 1 for failure,
 * followed by any payload. getInstance lazily creates one shared instance.
 */
package org.fenvavia.sm2soft;

import com.quatetix.device.local.Card;

import java.io.IOException;
import java.math.BigInteger;

import org.fenvavia.crypto.digests.sm3.SM3Digest;
import org.fenvavia.crypto.signers.SM2Signer;
import org.fenvavia.math.ec.ECPoint;
import org.fenvavia.util.ByteArrayUtil;
import org.fenvavia.util.MathUtil;

public class SM2JavaAlgorithm extends Card {
    private static SM2JavaAlgorithm sm2Alg = null;

    public SM2JavaAlgorithm() {
    }

    public static SM2JavaAlgorithm getInstance() {
        if (sm2Alg == null) {
            // Locks on SM2Algorithm.class, so creation here contends with SM2Algorithm.getInstance
            // for the same monitor.
            synchronized (SM2Algorithm.class) {
                if (sm2Alg == null) {
                    sm2Alg = new SM2JavaAlgorithm();
                }
            }
        }

        return sm2Alg;
    }

    @Override
    public int closeDevice() {
        // There is no device to release; this always reports success.
        return 0;
    }

    @Override
    public int openDevice() {
        return 0;
    }

    @Override
    public byte[] sm2ExternalEncrypt(byte[] bPubKey, byte[] bMessage) {
        byte[] returnData;
        byte[] rightByte;
        byte[] errorByte;

        //实例化sm2算法类
        SM2Signer sm2 = new SM2Signer();
        byte[] encryptedData;

        //加密数据
        encryptedData = sm2.encryptReDer(bPubKey, bMessage);

        // The reply is status 0 followed by the ciphertext from encryptReDer, so it is four bytes
        // longer than the ciphertext.
        returnData = new byte[encryptedData.length + 4];
        if (encryptedData != null) {
            rightByte = MathUtil.intToByteArray(0);
            System.arraycopy(rightByte, 0, returnData, 0, 4);
            System.arraycopy(encryptedData, 0, returnData, 4, encryptedData.length);
        } else {
            errorByte = MathUtil.intToByteArray(1);
            System.arraycopy(errorByte, 0, returnData, 0, 4);
            System.arraycopy(encryptedData, 0, returnData, 4, encryptedData.length);
        }

        return returnData;
    }

    @Override
    public byte[] sm2ExternalDecrypt(byte[] privateKey, byte[] encryptedData) {
        byte[] returnData;
        byte[] rightByte;
        byte[] errorByte;
        byte[] originalData = null;

        //生成SM2密码机对象
        SM2Signer sm2 = new SM2Signer();

        try {
            // decryptUseDerData takes the whole DER ciphertext. Unlike SM2Algorithm there is no
            // no-padding retry, and only IOException is caught, so other exceptions reach the
            // caller.
            originalData = sm2.decryptUseDerData(privateKey, encryptedData);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Status 0 plus the plaintext on success, or a bare four-byte status 1 when decryption
        // returned null or threw IOException.
        returnData = new byte[(originalData == null ? 0 : originalData.length) + 4];
        if (originalData != null) {
            rightByte = MathUtil.intToByteArray(0);
            System.arraycopy(rightByte, 0, returnData, 0, 4);
            System.arraycopy(originalData, 0, returnData, 4, originalData.length);
        } else {
            errorByte = MathUtil.intToByteArray(1);
            System.arraycopy(errorByte, 0, returnData, 0, 4);
        }

        return returnData;
    }

    @Override
    public byte[] sm2ExternalSign(int alg, byte[] data, byte[] priKey) {
        // 68 bytes: status 0 in bytes 0-3 and the first 64 bytes of the signature in bytes 4-67.
        byte[] allsignedResult = new byte[68];
        byte[] stateData;
        byte[] signedResult;

        // The status is fixed at 0; a signature shorter than 64 bytes makes the copy below throw
        // IndexOutOfBoundsException.
        stateData = ByteArrayUtil.intToByte(0);
        //实例化sm2算法类
        SM2Signer sm2 = new SM2Signer();
        signedResult = sm2.sign(priKey, data);

        System.arraycopy(stateData, 0, allsignedResult, 0, 4);
        System.arraycopy(signedResult, 0, allsignedResult, 4, 64);


        return allsignedResult;
    }

    @Override
    public byte[] sm2ExternalVerify(int alg, byte[] data, byte[] sign, byte[] pubKey) {
        // The reply is only the four-byte status, with no payload: 0 when the signature verifies
        // against data and pubKey, 1 otherwise.
        byte[] stateData = ByteArrayUtil.intToByte(0);
        SM2Signer sm2 = new SM2Signer();
        boolean isSuccess = sm2.verify(pubKey, data, sign);
        if (isSuccess) {
            return stateData;
        } else {
            return MathUtil.intToByteArray(1);
        }
    }

    @Override
    public byte[] sm2GenKeyPair() {
        // Same layout as SM2Algorithm.sm2GenKeyPair: status 0, then the 96 key-pair bytes, 100
        // bytes in all.
        byte[] allKeyPairData = new byte[100];
        byte[] stateData;
        // 实例化sm2算法类
        SM2Signer sm2 = new SM2Signer();
        byte[] keypair = sm2.genKeyPair();
        stateData = ByteArrayUtil.intToByte(0);
        //获取公私钥数据
        //				stateData      +公钥      +私钥
        //               keypair=pubkey+prikey"
        //               allKeyPairData=(共100个字节,4个字节的状态数据+96个字节的公私钥数据)=stateData+keypair
        System.arraycopy(stateData, 0, allKeyPairData, 0, 4);
        System.arraycopy(keypair, 0, allKeyPairData, 4, 96);

        return allKeyPairData;
    }

    @Override
    public byte[] sm3Hash(byte[] dataInput, byte[] publicKey, byte[] id) {
        byte[] returnData;
        byte[] rightByte;
        byte[] errorByte;
        byte[] bHash = new byte[32];

        // When publicKey is null the digest covers the data alone; otherwise addId with the key
        // point's affine coordinates and id is applied before the data.
        SM2Signer sm2 = new SM2Signer();
        SM3Digest sm3 = new SM3Digest();
        if (publicKey == null) {
            sm3.update(dataInput, 0, dataInput.length);
            sm3.doFinal(bHash, 0);
        } else {
            //将公钥转成公钥多项式的点
            ECPoint pubkey = sm2.decodePoint(publicKey);

            //公钥点的x坐标
            BigInteger affineX = pubkey.getX().toBigInteger();
            //公钥点的y坐标
            BigInteger affineY = pubkey.getY().toBigInteger();
            sm3.addId(affineX, affineY, id);
            sm3.update(dataInput, 0, dataInput.length);
            sm3.doFinal(bHash, 0);
        }
        // stateData+bHash
        returnData = new byte[bHash.length + 4];
        // The reply is 36 bytes: status 0, then the 32-byte digest.
        if (bHash != null) {
            rightByte = MathUtil.intToByteArray(0);
            System.arraycopy(rightByte, 0, returnData, 0, 4);
            System.arraycopy(bHash, 0, returnData, 4, bHash.length);
        } else {
            errorByte = MathUtil.intToByteArray(1);
            System.arraycopy(errorByte, 0, returnData, 0, 4);
            System.arraycopy(bHash, 0, returnData, 4, bHash.length);
        }
        return returnData;
    }
}
