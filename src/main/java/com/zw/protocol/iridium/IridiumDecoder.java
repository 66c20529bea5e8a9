/*
 * Splits the inbound byte stream into frames made of an ID byte, a two-byte length and a body of
 * that length. The body is then read as a run of sub-messages, each with its own ID byte, length
 * and payload. Only sub-messages with ID 0x02 are decoded, into location messages that go down the
 * pipeline, and each decoded message's hex is also pushed to the web socket broadcaster.
 */
package com.zw.protocol.iridium;

import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.body.T808GpsInfo;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.DateTimeUtil;
import com.zw.common.utils.GpsDataTranslate;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.common.utils.MathExtend;
import com.zw.handle.web.WebSocketManager;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IridiumDecoder extends ByteToMessageDecoder {
	private static final Logger log = LoggerFactory.getLogger(IridiumDecoder.class);

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
		// The slice shares bytes with in but keeps its own indexes, starting at zero at in's
		// reader index, so nothing in in is consumed until the frame is complete.
		ByteBuf buf = in.slice();
		int size = buf.readableBytes();
		byte[] data = new byte[size];
		buf.getBytes(buf.readerIndex(), data);
		log.info("IR Decode: {}", CoderUtil.getHexBytes(data));
		// [消息ID]
		buf.skipBytes(1);
		// [消息总长度]
		if (buf.readableBytes() < 2) {
			// Returning without moving in keeps the bytes buffered, and Netty calls decode again
			// when more data arrives.
			return;
		}
		int overall = buf.readUnsignedShort();
		if (buf.readableBytes() < overall) {
			// 消息报文未读全, 等待下一批报文
			return;
		}
		// 只解析本帧, 其后的字节属于下一帧
		buf.writerIndex(buf.readerIndex() + overall);

		try {
			parseContent(in, out, buf);
		} catch (Exception e) {
			log.error("IR-解析消息异常", e);
		}
		// 将 in 的读指针移过当前帧 (解析异常也跳过, 不再重复解析); buf 的下标从 in 的读指针起算
		in.skipBytes(buf.writerIndex());
	}

	/**
	 * 解析消息体
	 */
	private void parseContent(ByteBuf in, List<Object> out, ByteBuf buf) {
		// Stops when the frame body is used up; reading an ID or length past the frame end throws
		// out of here and is caught in decode.
		while (buf.readableBytes() > 0) {
			T808Message message = parseMessage(buf);
			if (message == null) {
				continue;
			}
			out.add(message);
			// 解析完一个消息体, 广播到 web 端
			String msgHex = CoderUtil.getHexString(in, buf.readerIndex());
			String mobile = message.getMsgHead().getMobile();
			WebSocketManager.sendMsgToSocket("IR Decode: ", msgHex, "", mobile, "");
		}
	}

	/**
	 * 解析单个消息
	 */
	private T808Message parseMessage(ByteBuf buf) {
		byte id = buf.readByte();
		int len = buf.readUnsignedShort();
		// Other IDs are skipped by their declared length, but a location payload is read by fixed
		// field sizes (28 bytes) and len is not used.
		if (id != 0x02) {
			// 其他消息 ID
			buf.skipBytes(len);
			return null;
		}
		return parsePayload(buf);
	}

	/**
	 * 解析报文内容
	 */
	private T808Message parsePayload(ByteBuf buf) {
		try {
			// 报文头部
			// 设备uId
			String mobile = CoderUtil.getTrimmedBcdString(buf, 6);
			T808MsgHead msgHead = new T808MsgHead(0x0200, mobile, 0);

			// 消息体-1
			T808GpsInfo gpsInfo = new T808GpsInfo();
			gpsInfo.setMsgId(0x0200);
			gpsInfo.setTime(CoderUtil.getBCDDate(buf, 6));
			gpsInfo.setUploadtime(DateTimeUtil.getNowTimeToyymmddhhmmss());
			// 报警标识
			gpsInfo.setAlarm(buf.readUnsignedInt());
			// 状态
			gpsInfo.setStatus(buf.readUnsignedInt());
			// 纬度
			long latitude = buf.readUnsignedInt();
			// 经度
			long longitude = buf.readUnsignedInt();
			// gps 偏移坐标
			Double[] array = GpsDataTranslate.transform(latitude, longitude);
			gpsInfo.setLatitude(array[0]);
			gpsInfo.setLongitude(array[1]);
			// A set bit 2 (value 4) negates the shifted latitude and bit 3 (value 8) the
			// longitude, so status 0x0C negates both.
			if ((gpsInfo.getStatus() & (int) Math.pow(2, 2)) != 0) {
				gpsInfo.setLatitude(-gpsInfo.getLatitude());
			}
			if ((gpsInfo.getStatus() & (int) Math.pow(2, 3)) != 0) {
				gpsInfo.setLongitude(-gpsInfo.getLongitude());
			}
			// gps 原始坐标
			gpsInfo.setOriginalLatitude(MathExtend.divide(latitude, 1000000.0, 6));
			gpsInfo.setOriginalLongitude(MathExtend.divide(longitude, 1000000.0, 6));

			gpsInfo.setProtocolType(JttProtocolTypeEnum.JIANG_SU_2013.getType());

			return new T808Message(msgHead, gpsInfo);
		} catch (IndexOutOfBoundsException e) {
			// A payload cut short by the frame end gives no message, and parseContent goes on with
			// any bytes left.
			return null;
		}
	}
}
