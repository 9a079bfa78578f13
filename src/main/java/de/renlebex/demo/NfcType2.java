package de.renlebex.demo;

import android.nfc.Tag;
import android.nfc.tech.NfcA;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class NfcType2 {
	private static final String TAG_NOT_SUPPORTED=" ? ",NTAG203="NTAG203",NTAG213="NTAG213",NTAG215="NTAG215",NTAG216="NTAG216";
	private static final byte[] GET_VERSION = { 0x60 };
	private static String tagtype=TAG_NOT_SUPPORTED;
	private static NfcA nfca=null;
	private static byte[] lastuid=new byte[1];
	private byte[] pwd=null,pack=null,uid=null;
	private float unverified_bal=0f,unverified_d2i=0f,unverified_len=0f;
	NfcType2(Tag tag) {
		try {
			nfca=NfcA.get(tag);
			if(!nfca.isConnected()) nfca.connect();
			uid=tag.getId();
			C.uid=uid;
			byte[] hash=F.ecb_encrypt(uid,G.g()+C.sys_pwd+G.g());
			this.pwd=new byte[]{ hash[0],hash[1],hash[2],hash[3] };
			this.pack=new byte[]{ hash[4],hash[5] };
			this.unverified_bal=0f; this.unverified_d2i=0f; this.unverified_len=0f;
		}
		catch (IOException e) { C.uid=null; }
		catch (Exception e) { C.uid=null; }
	}
	boolean auth() {
		byte[] pwdRsp=null;
		boolean rc=false;
		try {
			if(tagtype.equals(NTAG203)) return true; // no support for auth, return true
			pwdRsp=nfca.transceive(new byte[]
					{ 0x1b,pwd[0],pwd[1],pwd[2],pwd[3] }
			); // PWD_AUTH command for NTAG21x
			if((pwdRsp!=null)&&(pwdRsp.length>=2)) {
				pwdRsp=Arrays.copyOf(pwdRsp,2);
				rc=((pwdRsp[0]==pack[0])&&(pwdRsp[1]==pack[1])); // password verification
			}
			else rc=true; // no support for auth, return true
		}
		catch (IOException e) { rc=false; }
		return rc;
	}
	void close() {
		try { nfca.close(); } catch (IOException e) {}
	}
	String getTagType() { return(tagtype); }
	boolean isSupported() {
		tagtype=TAG_NOT_SUPPORTED;
		try {
			// GET_VERSION response of NTAG21x: 00|04|04|xx|01|00|{0F,11,13}|03
			byte[] responseBuffer=nfca.transceive(GET_VERSION);
			if((responseBuffer==null)||((responseBuffer.length!=8)||(responseBuffer[2]!=0x0004)||(responseBuffer[0]!=0x0000)||(responseBuffer[1]!=0x0004)||(responseBuffer[4]!=0x0001)||(responseBuffer[5]!=0x0000)||(responseBuffer[7]!=0x0003))) return(false);
			// NTAG-21x found
			if(responseBuffer[6]==0x0F) {
				tagtype=NTAG213;
				return(true); // NTAG-213
			}
			if(responseBuffer[6]==0x11) {
				tagtype=NTAG215;
				return(true); // NTAG-215
			}
			if(responseBuffer[6]==0x13) {
				tagtype=NTAG216;
				return(true); // NTAG-216
			}
			return(false);
		}
		catch (IOException e) { /* FALL THROUGH */ }
		try {
			// NTAG203
			nfca.close();
			nfca.connect();
			byte[] responseBuffer=nfca.transceive(new byte[] { (byte)0x30,(byte)0x00 }); // READ page 0
			if((responseBuffer!=null)&&(responseBuffer.length>0)) {
				if(responseBuffer.length==1) {
					if((responseBuffer[0]&0x000A)==0) { /* not an NTAG203 */ }
					else {
						tagtype=NTAG203;
						return(true); // NTAG203, single byte response
					}
				}
				else {
					tagtype=NTAG203;
					return(true); // NTAG203, longer response
				}
			}
			return(false);
		}
		catch (IOException e) { /* FALL THROUGH */ }
		return(false);
	}
	public boolean format() {
		boolean rc=true;
		try {
			if(tagtype.equals(NTAG203)) return(true);
			int nPwd=0xE0+5; // NTAG216, default
			if(tagtype.equals(NTAG215)) nPwd=0x80+5; // NTAG215
			if(tagtype.equals(NTAG213)) nPwd=0x26+5; // NTAG213
			nfca.transceive(new byte[]
				{ (byte)0xA2,(byte)nPwd,pwd[0],pwd[1],pwd[2],pwd[3] }
			); // update command for NTAG21x, set new password
			nfca.transceive(new byte[]
				{ (byte)0xA2,(byte)(nPwd+1),pack[0],pack[1],0x00,0x00 }
			); // update command for NTAG21x, set new PACK (and dummy bytes)
			byte[] readBuffer=nfca.transceive(new byte[]
				{ (byte)0x30,(byte)(nPwd-1) }
			); // read command for NTAG21x
			if((readBuffer!=null)&&(readBuffer.length>=(1*16))) {
				nfca.transceive(new byte[] // update command for NTAG21x, byte 0: keep bits 3..6, set bit 7
					{ (byte)0xA2,(byte)(nPwd-1),(byte)(0x80|readBuffer[0]&0x78),readBuffer[1],readBuffer[2],readBuffer[3] }
				);
			}
			readBuffer=nfca.transceive(new byte[]
				{ (byte)0x30,(byte)(nPwd-2) }
			); // read command for NTAG21x
			if((readBuffer!=null)&&(readBuffer.length>=(1*16))) {
				nfca.transceive(new byte[] // update command for NTAG21x; byte 3 AUTH0 set to page 5
					{ (byte)0xA2,(byte)(nPwd-2),readBuffer[0],readBuffer[1],readBuffer[2],0x05 }
				);
			}
		}
		catch (IOException e) { rc=false; /* FALL THROUGH */ }
		return(rc);
	}
	/** A failed write (tag removed, or not authenticated) is thrown, so the caller does not report a reset. */
	void reset() throws Exception {
		writeall(new byte[128],0);
		if(tagtype.equals(NTAG203)) return;
		int nPwd=0xE0+5; // NTAG216, default
		if(tagtype.equals(NTAG215)) nPwd=0x80+5; // NTAG215
		if(tagtype.equals(NTAG213)) nPwd=0x26+5; // NTAG213
		byte[] pwd=new byte[]{ 0x0F,0x0F,0x0F,0x0F }; // 0x0F0F0F0F
		byte[] pack=new byte[]{ 0,0 }; // 0x0000
		byte[] readBuffer=nfca.transceive(new byte[]
			{ (byte)0x30,(byte)(nPwd-2) }
		); // read command for NTAG21x, page nPwd-2
		if((readBuffer!=null)&&(readBuffer.length>=(1*4))) {
			nfca.transceive(new byte[] // update command for NTAG21x; byte 3 AUTH0 set to 0xFF
				{ (byte)0xA2,(byte)(nPwd-2),readBuffer[0],readBuffer[1],readBuffer[2],(byte)0xFF }
			);
		}
		nfca.transceive(new byte[]
			{ (byte)0xA2,(byte)nPwd,pwd[0],pwd[1],pwd[2],pwd[3] }
		); // update command for NTAG21x, set password 0x0F0F0F0F
		nfca.transceive(new byte[]
			{ (byte)0xA2,(byte)(nPwd+1),pack[0],pack[1],0x00,0x00 }
		); // update command for NTAG21x, set PACK 0x0000 (and dummy bytes)
	}
	byte[] readall() throws Exception {
		byte[] readBuffer=nfca.transceive(new byte[] { (byte)0x30,(byte)0x03 }); // READ pages 3..6, header is taken from bytes 4..7 of the response
		byte[] bal=new byte[] { readBuffer[4],readBuffer[5],readBuffer[6],readBuffer[7] };
		unverified_len=bal[3]&0xff;
		unverified_d2i=bal[2]&0xff;
		unverified_bal=((bal[0]<<8)&0xff00) | (bal[1]&0xff);
		int max=(int)(unverified_len>128?128:unverified_len); // max. possible length
		byte[] data=new byte[max];
		if(tagtype.equals(NTAG203)) {
			for(int addr=5;addr<((max/4)+5);addr+=4) {
				byte[] buffer=nfca.transceive(new byte[]{ (byte)0x30,(byte)addr });
				if(((addr-5)+4)*4<max) System.arraycopy(buffer,0,data,(addr-5)*4,16);
				else System.arraycopy(buffer,0,data,(addr-5)*4,max-((addr-5)*4));
			} // for(...)
		}
		else {
			for(int addr=5;addr<((max/4)+5);addr+=32) {
				byte[] buffer=nfca.transceive(new byte[] { (byte)0x3A, (byte)addr, (byte)(addr+32) });
				if(((addr-5)+32)*4<max) System.arraycopy(buffer,0,data,(addr-5)*4,128);
				else System.arraycopy(buffer,0,data,(addr-5)*4,max-((addr-5)*4));
			} // for(...)
		}
		// no data on the tag written last means the write was interrupted
		if((max==0)&&((F.toHexString(uid)).equals(F.toHexString(lastuid)))) {
			C.sys_io_error=true;
			throw new Exception("incomplete transaction");
		}
		else {
			C.sys_io_error=false;
			return(data);
		}
	}
	void writeall(byte[] data,int bal) throws Exception {
		int len=data.length;
		byte[] nbal=ByteBuffer.allocate(4).putInt(bal).array(),nd2i=ByteBuffer.allocate(4).putInt((int)C.sys_d2i).array();
		byte[] nmax=new byte[] { nbal[2],nbal[3] };
		byte[] nlen=ByteBuffer.allocate(4).putInt(len).array();
		nlen[0]=nbal[2]; nlen[1]=nbal[3]; nlen[2]=nd2i[3]; // nlen[3] keeps the LSB of len
		try {
			lastuid=uid.clone();
			if(!C.sys_pwd.equals("")) auth();
			// write incomplete data to mark transaction active !!
			nfca.transceive(new byte[]
			      { (byte)0xA2,4,nmax[0],nmax[1],0,0 }
			); // header without divisor and length
			// write new data
			for(int addr=5;addr<((len/4)+5);addr++) {
				byte[] buffer=new byte[4];
				System.arraycopy(data,(addr-5)*4,buffer,0,4);
				nfca.transceive(new byte[]
				      { (byte)0xA2,(byte)(addr&0xFF),buffer[0],buffer[1],buffer[2],buffer[3] }
				);
			} // for(...)
			// write complete data to mark transaction sealed !!
			nfca.transceive(new byte[]
				{ (byte)0xA2,4,nlen[0],nlen[1],nlen[2],nlen[3] }
			); // complete header with divisor and length
		}
		catch (IOException e) { throw new Exception(e.getClass().getName()+": "+e.getMessage()); }
	}
	String get_unverified_balance() {
		if(unverified_bal > C.sys_gut_max) return(""); // bogus higher than balance
		if(unverified_len!=128) return(""); // bogus not 128 bytes
		if((unverified_d2i!=1)&(unverified_d2i!=10)&(unverified_d2i!=100)) return(""); // bogus wrong divisor
		if(unverified_d2i==1) return(""+(int)unverified_bal); // without decimal point
		return(Float.toString(unverified_bal/unverified_d2i));
	}
	int balance() { return((int)unverified_bal); }
}
