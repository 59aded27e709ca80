import java.util.Vector;

public final class GameRules {
	/**
	 * Reads the type-specific data of {@code target} from the stream held by {@code element}.
	 */
	private static void dispatchOperation(final Element element, final Element target) {
		switch ((byte) target.type) {
		case 4:
			Engine.readMenu(element, target);
			break;
		case 6:
			readList(element, target);
			break;
		case 7:
			readCommon(element, target);
			final short color = getHandle(element);
			final short[] colorDst = (short[]) target.objects[2];
			// RGB565 value expanded to three 8-bit channels
			final short[] rgb = new short[3];
			rgb[0] = (short) ((color & 0xf800) >> 8 | 7);
			rgb[1] = (short) ((color & 0x7e0) >> 3 | 3);
			rgb[2] = (short) ((color & 0x1f) << 3 | 7);
			Engine.applyColor(rgb, colorDst);
			break;
		case 9:
		case 89:
			target.objects[2] = null;
			Engine.readImageList(element, target);
			target.objects[3] = (Element) readValue((byte) -58, true, false, element);
			target.ints[0] = Engine.readInt(element);
			selectFrame(target.ints[0], target);
			break;
		case 10:
		case 78:
			readCommon(element, target);
			break;
		case 25:
			target.objects[1] = (short[]) readValue((byte) 7, false, false, element);
			target.objects[0] = (Element) readValue((byte) -21, true, false, element);
			break;
		case 28:
			String str = "Undefined";
			switch (Engine.readInt(element)) {
			case 0:
				str = "audio/x-wav";
				break;
			case 1:
				str = "audio/midi";
				break;
			case 3:
				str = "";
				break;
			case 4:
				str = "audio/aac";
				break;
			case 5:
				str = "audio/x-tone-seq";
				break;
			case 6:
				str = "application/x-smaf";
				break;
			case 7:
				str = "text/x-imelody";
				break;
			case 8:
				str = "audio/mpeg";
				break;
			case 10:
				str = "audio/amr";
				break;
			}
			target.objects[1] = str;
			target.objects[0] = readBytes(Engine.readInt(element), element);
			break;
		case 29:
			readCommon(element, target);
			target.objects[3] = null;
			target.objects[3] = (Element) readValue((byte) 1, false, false, element);
			target.objects[2] = (Element) readValue((byte) 5, false, false, element);
			target.level = Engine.readByte(element);
			getHandle(element);
			target.started = (short) (Engine.readBoolean(element) ? 1 : 0);
			initTimer(target);
			if (target.started == 0) {
				setActive(true, target);
			}
			break;
		case 36:
			target.objects[0] = (Element) readValue((byte) 6, false, false, element);
			target.objects[1] = (Element) readValue((byte) 8, true, false, element);
			target.variant = Engine.readByte(element);
			((Element) target.objects[1]).objects[1] = (short[]) ((Element) target.objects[0]).objects[0];
			final short[] snote = ((short[]) ((Element) target.objects[1]).objects[1]);
			final int snotenum = ((short[]) ((Element) target.objects[1]).objects[1]).length >> 3;
			if (((short[]) ((Element) target.objects[0]).objects[1])[2] == 0) {
				final int minshort = (snote[7] & 0xff);
				final int maxshort = (snote[(((snotenum - 1) << 3) + 7)] & 0xff);
				for (int i = minshort; i <= maxshort; i++) {
					((short[]) ((Element) target.objects[0]).objects[1])[3 + (i - minshort)] = (short) (-1);
				}
				for (int i = 0; i < snotenum; i++) {
					((short[]) ((Element) target.objects[0]).objects[1])[3 + (snote[((i << 3) + 7)] & 0xff) - minshort] = (short) i;
				}
				((short[]) ((Element) target.objects[0]).objects[1])[1] = (short) minshort;
				((short[]) ((Element) target.objects[0]).objects[1])[2] = (short) (maxshort - minshort + 1);
			}
			break;
		case 38:
			updateDirection(element, target);
			target.objects[2] = (short[]) readValue((byte) 16, false, false, element);
			break;
		case 46:
			int i = getHandle(element);
			target.objects[0] = null;
			target.objects[0] = readBytes(i, element);
			break;
		case 47:
			readList(element, target);
			final short listSize = getHandle(element);
			target.objects[1] = readShorts(listSize, element);
			((Vector) target.objects[0]).setSize(listSize / 2);
			break;
		case 49:
			target.ints[0] = Engine.readInt(element);
			final byte[] termSrc = new byte[target.ints[0] * 4];
			Engine.readFully(termSrc, 0, target.ints[0] * 4, (Element) element.objects[1]);
			int termCount = 0, termO = 0;
			target.objects[0] = new int[target.ints[0]];
			// big-endian 32-bit values
			while (termO < termSrc.length) {
				((int[]) target.objects[0])[termCount++] = (termSrc[termO++] << 24)| ((termSrc[termO++] & 0xFF) << 16)| ((termSrc[termO++] & 0xFF) << 8)| (termSrc[termO++] & 0xFF);
			}
			break;
		case 56:
			int dictTotal = Engine.readInt(element);
			final short dictStrLen = getHandle(element);
			final short dictSnote0Len = getHandle(element);
			final boolean dictUnicode = Engine.readBoolean(element);
			int dictSize = 33;
			int dictSnote1_0 = 3 * dictStrLen;
			if (dictStrLen > 0) {
				dictSnote1_0 += 12;
				dictSize = 33 + dictSnote1_0;
			}
			if (dictSnote0Len > 0) {
				dictSize += dictSnote0Len + 12;
				dictTotal -= dictSnote0Len + 4;
			}
			final int dictLen = 4+ dictTotal - 21+ 10+ 4;
			final byte[] dictBB = new byte[dictSize+ dictLen];
			int dictPos = Engine.copyBytes(element, 17, dictBB, Engine.writeString("", dictBB, 0))+ dictSnote1_0;
			if (dictSnote0Len > 0) {
				dictBB[dictPos++] = 0;
				dictBB[dictPos++] = 0;
				dictBB[dictPos++] = (byte) (dictSnote0Len >>> 8);
				dictBB[dictPos++] = (byte) (dictSnote0Len & 0xFF);
				dictPos = Engine.copyBytes(element, dictSnote0Len + 4, dictBB, Engine.writeString("", dictBB, dictPos));
			}
			Engine.writeString("", dictBB, Engine.copyBytes(element, dictTotal - 21, dictBB, Engine.writeString("", dictBB, Engine.copyBytes(element, 4, dictBB, dictPos))));
			unpack(dictBB, (byte[]) readValue((byte) 4, false, false, element), target);
			target.objects[0] = dictUnicode ? dictBB : null;
			break;
		case 64:
			readHeader(element, target);
			target.objects[4] = (Element) readValue((byte) -59, true, false, element);
			target.vertical = (short) (Engine.readBoolean(element) ? 1 : 0);
			target.shorts[0] = (short) (Engine.readBoolean(element) ? 1 : 0);
			target.toggle = (short) (Engine.readBoolean(element) ? 1 : 0);
			target.shorts[2] = Engine.readByte(element);
			target.shorts[1] = Engine.readByte(element);
			break;
		case 65:
			final Element relsub = (Element) readValue((byte) -21, true, false, element);
			target.reference = relsub.reference;
			target.variant = relsub.variant;
			final byte[] packdata = (byte[]) readValue((byte) 4, false, false, element);
			unpack((byte[]) relsub.objects[0], packdata, target);
			target.objects[0] = null;
			break;
		case 71:
			Engine.readImageList(element, target);
			break;
		case 73:
			updateDirection(element, target);
			break;
		case 90:
			Engine.readMenu(element, target);
			final int infoS = Engine.readInt(element);
			target.shorts[1] = (short) (Engine.readBoolean(element) ? 1 : 0);
			target.shorts[0] = (short) (Engine.readBoolean(element) ? 1 : 0);
			if (infoS >= 0)
				setInitialItem(infoS, target);
			break;
		default:
			readHeader(element, target);
		}
	}
	public static void advance(final int time, final Element element) {
		if (!navigateTo(time, element)) {
			return;
		}
		if (element.ints[45] != 2) {
			final int i = Engine.measure((Element) element.objects[1],element.ints[17], true,element);
			element.ints[34] = i;
		}
		boolean ok = false;
		if (element.ints[45] == 0) {
			if (Engine.isIdle((Element) element.objects[1])) {
				if (Engine.isIdle((Element) element.objects[0]))
					restartRound(element);
				else
					resetAnimation(element);
				ok = true;
			} else {
				final int x = Engine.resolveChoice(element.ints[13], false, element);
				if (x == 2) {
					if (hasFlagsSet((Element) element.objects[1])
							&& element.ints[50] > 0
							&& element.scoring != 0) {
						element.ints[49] += element.ints[49] / 5;
						if (element.ints[30]
								+ 300 <= 0) {
							element.ints[50] += (((Element) element.objects[3]).variant != 0) ? element.ints[62]: 201720;
							Engine.playEffect(null, 0, 0, 1, -1, (Element) element.objects[3]);
							((Element) element.objects[3]).dirty = 1;
						} else {
							element.ints[50] += (((Element) element.objects[3]).variant != 0) ? element.ints[60]: 176947;
							Engine.playEffect(null, 0, 0,0, -1, (Element) element.objects[3]);
							((Element) element.objects[3]).dirty = 1;
						}
						element.ints[31] = 2;
						element.ints[30] = 0;
					}
					Engine.proceed(element);
					ok = true;
				} else {
					if (x == 0) {
						if (Engine.isIdle((Element) element.objects[0])) {
							if (Engine.hasPriority(element)) {
								resetTimer(element);
								element.ints[31] = 2;
								element.ints[30] = 0;
								if (element.ints[48] == 1
										|| element.ints[48] == 6) {
									advanceTick((Element) element.objects[1], true,element);
								}
								setPhase(4, element);
								element.ints[40] = (element.ints[43] == 1) ? 466: 583;
								element.ints[40] *= (((Element) element.objects[3]).variant != 0) ? 2: 1;
							} else {
								Engine.cancelMove(element);
							}
						}
						ok = true;
					} else if (x == 1) {
						restartLevel(element);
						ok = true;
					} else if (x == 5 || x == 6) {
						ok = Engine.openScreen(x, element);
					} else {
						Engine.resetMenu(element);
					}
				}
			}
		}
		if (!ok && element.ints[45] == 1) {
			final int 
			existA = Engine.measure((Element) element.objects[0],element.ints[17], false,element),
			existB = Engine.measure((Element) element.objects[1], element.ints[17], true,element),
			existAB = (existA - existB) < 0 ? (existB - existA)
					: (existA - existB);
			if (existAB < 2234) {
				if (Engine.isBlocked((Element) element.objects[0])) {
					if (Engine.hasPriority(element)) {
						Engine.openScreen(6, element);
					} else {
						ok = true;
					}
				} else {
					Engine.openScreen(6, element);
				}
			} else if (existA < existB) {
				Engine.proceed(element);
				ok = true;
			} else {
				Engine.openScreen(6, element);
			}
		}
		if (!ok && element.ints[45] == 2) {
			final int menu = Engine.resolveChoice(element.ints[13], false, element);
			switch (menu) {
			case 7:
				Engine.resetMenu(element);
				break;
			case 5:
			case 6:
				Engine.openScreen(menu, element);
				break;
			case 0:
			case 1:
			case 2:
				ok = true;
				break;
			}
		}
		if (!ok && (element.ints[45] == 3 || element.ints[45] == 4)) {
			ok = true;
		}
		if (ok) {
			if (element.ints[45] == 4 || element.ints[45] == 3) {
				if ((element.ints[17] == -1 && !Engine.hasPriority(element))|| (element.ints[17] == 1 && Engine.hasPriority(element))) {
					element.ints[33] = getTotalLength((Element) element.objects[0]);
				} else {
					element.ints[33] = ((Element) element.objects[0]).ints[5];
				}
				element.ints[34] = Engine.getPosition((Element) element.objects[0]);
			} else if (element.ints[45] == 0 || element.ints[45] == 1) {
				applyFlip(element);
			}
			if (element.ints[45] != 2) {
				element.ints[34] = computeOffset(element.ints[33],(Element) element.objects[0]);
			}
			return;
		}
		element.ints[13] = element.ints[36];
		element.objects[0] = (Element) element.objects[1];
		element.objects[1] = null;
	}
	/**
	 * Offers an event to {@code caller} and then to each of its parents in turn,
	 * stopping at the first one that consumes it.
	 */
	public static void propagateEvent(final Element element, final int value1,
			final int value2, Element caller) {
		do {
			boolean handled;
			switch ((byte) caller.type) {
			case 0:
			case 16:
			case 26:
			case 37:
			case 51:
			case 59:
			case 63:
			case 66:
			case 67:
			case 87:
			case 91:
				handled = handleEvent(element, value1, value2, caller);
				break;
			case 61:
				if ((value1 == -123 || value1 == -127 || value1 == -126
						|| value1 == -128 || value1 == -125)
						&& (value1 != -123 || value2 != 0)
						&& element instanceof Element
						&& isKindOf((byte) element.type, (byte) 64)) {
					if ((byte) caller.type != 61) {
						Engine.bindChild(element, caller);
					} else {
						Engine.bindServant(element, caller);
					}
				}
				handled = false;
				switch (value1) {
				case -125:
					if (value2 == 0) {
						handled = Engine.handleControl((byte) element.shorts[1], caller);
					}
					break;
				case -122:
					handled = Engine.selectItem(value2, true, caller);
					break;
				case -121:
				case -120:
					handled = Engine.selectItem(value2, false, caller);
					break;
				default:
					break;
				}
				break;
			case 76:
				handled = handleEvent(element, value1, value2, caller);
				if (!handled) {
					switch (value1) {
					case -128:
						if ((element instanceof Element)&& isKindOf((byte) element.type,(byte) 64)&& value2 == 1) {
							final int subj = Engine.indexOf(mapKeyToIndex((byte) element.shorts[1]),caller);
							final Element dumImg = ((Element) getObject(5 + 2 * subj,(Element) caller.objects[9]));
							final Element imageItem = ((Element) getObject(5 + 2 * subj + 1,(Element) caller.objects[9]));

							Engine.detach(dumImg, caller);
							updateTarget(imageItem, caller);
							handled = true;
						}
						break;
					case -125:
						if (value2 == 0
								&& ((byte) element.shorts[1]) == 19) {
							final Element text1 = (Element) caller.objects[5];
							Engine.setValue((byte) mapKeyToIndex((byte) Engine.getChild(
									text1.ints[2], text1).shorts[1]),
									(Element) ((Element) caller.objects[12])
											.objects[14]);
							((Element) ((Element) caller.objects[12]).objects[14]).shorts[0] = 1;
							readNextByte((Element) caller.objects[12]);
							handled = true;
						}
						break;
					default:
						break;
					}
				}
				break;
			default:
				handled = false;
				break;
			}
			if (handled) {
				return;
			}
			boolean consumed;
			switch ((byte) caller.type) {
			case 1:
			case 7:
			case 9:
			case 10:
			case 12:
			case 29:
			case 40:
			case 61:
			case 71:
			case 78:
			case 82:
			case 89:
				consumed = false;
				break;
			case 4:
			case 90:
				if (value1 == -115) {
					arrangeChildren(caller);
					consumed = true;
					break;
				}
				if (value1 == -128) {
					if (((Element) caller.objects[5]) != null) {
						setPaused(value2 != 0,(Element) caller.objects[5]);
						setPaused(value2 != 0,(Element) caller.objects[6]);
					}
					consumed = false;
					break;
				}
				if (value1 >= -122 && value1 <= -120) {
					int dir = 0;
					if (caller.vertical != 0) {
						if (value2 == 1) {
							dir = -1;
						} else if (value2 == 2) {
							dir = 1;
						}
					} else {
						if (value2 == 3) {
							dir = -1;
						} else if (value2 == 4) {
							dir = 1;
						}
					}
					if (dir != 0) {
						if (caller.ints[1] <= 0) {
							consumed = true;
							break;
						}
						if (((Element) caller.objects[5]) != null) {
							setMuted(value1 != -122,((Element) ((dir == 1) ? (Element) caller.objects[5]: (Element) caller.objects[6])));
						}
						if (value1 == -120) {
							if (((byte) caller.type) != 4) {
								cycleSelection(dir, true, caller);
							} else {
								cycleSelection(dir, true, caller);
							}
						}
						consumed = true;
						break;
					}
					// otherwise look for the item bound to this key
					boolean don = false;
					if (((byte) caller.type) != 4) {
						for (int i = 0; i < caller.ints[1]; i++) {
							final Element ele = ((Element[]) caller.objects[4])[i];
							if ((ele.vertical != 0 || caller.shorts[1] == 0)&& value2 == (byte) ele.shorts[2]) {
								setPage(i, true, caller);
								setMuted(value1 != -122,ele);
								don = true;
								break;
							}
						}
					}
					consumed = don;
					break;
				}
				consumed = false;
				break;
			case 64:
				if (value1 >= -122 && value1 <= -120 && value2 == 5) {
					setMuted(value1 != -122, caller);
					consumed = true;
					break;
				}
				consumed = false;
				break;
			default:
				switch (value1) {
				case -119:
					Engine.transfer(null, element);
					consumed = true;
					break;
				case -118:
					Engine.convert(caller);
					consumed = true;
					break;
				case -117: {
					Element par = element;
					while (par != caller) {
						final Element nextt = (Element) par.objects[4];
						par.objects[4] = null;
						propagateEvent(par, -119, -1, nextt);
						par = nextt;
					}
					consumed = true;
					break;
				}
				case -116:
					if ((Element) caller.objects[4] != null) {
						Engine.transfer(null, caller);
						propagateEvent(element, value1, value2,
								(Element) caller.objects[4]);
					} else {
						final Element nextt = (Element) Engine.root.objects[1];
						propagateEvent((Element) nextt.objects[5], -117, -1,
								caller);
						nextt.objects[5] = caller;
						nextt.shorts[1] = 0;
						Engine.postEvent(-3);
					}
					consumed = true;
					break;
				default:
					consumed = false;
					break;
				}
				break;
			}
			if (consumed) {
				return;
			}
		} while ((caller = (Element) caller.objects[1]) != null);
	}
}
