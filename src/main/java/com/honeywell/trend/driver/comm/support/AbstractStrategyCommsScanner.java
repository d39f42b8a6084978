package com.honeywell.trend.driver.comm.support;

//
//   FUNCTIONAL DESCRIPTION
//
//     A token stream scanner for the  CommsStrategy request parameter text format.

/**
 * The Class AbstractStrategyCommsScanner.
 */
public abstract class AbstractStrategyCommsScanner
	{

		/** The handler. */
		private final CommsParserTokenHandler handler;

		/**
		 * Instantiates a new abstract strategy comms scanner.
		 *
		 * @param handler
		 *            the handler
		 */
		protected AbstractStrategyCommsScanner(CommsParserTokenHandler handler)
			{
				if (handler == null)
					throw new IllegalArgumentException("handler");

				this.handler = handler;
			}

		// --------------------------------------------------------------------------
		// Local helpers for identifying simple scalar values not corresponding to
		// tokens.
		// --------------------------------------------------------------------------
		/**
		 * Checks if is a decimal digit.
		 *
		 * @param c
		 *            the c
		 * @return true, if is digit
		 */
		protected static boolean isDigit(char c)
			{
				return c >= '0' && c <= '9';
			}

		/**
		 * Checks if is white space.
		 *
		 * @param c
		 *            the c
		 * @return true, if is white space
		 */
		protected static boolean isWhiteSpace(char c)
			{
				switch (c)
					{
						case '\r':
						case '\n':
						case ' ':
							return true;
						default:
							return false;
					}
			}

		// --------------------------------------------------------------------------
		// Interface to invoking parser
		// --------------------------------------------------------------------------
		public static ParsedModuleSpecifierChars parseModuleSpecifierChars(String str,
				TextCommsSpecConformanceMode mode)
			{
				char[] chars = str.toCharArray();
				return parseModuleSpecifierChars(chars, 0, chars.length, mode);
			}

		/**
		 * Parse module specifier chars.
		 * 
		 * Returns null for a single character that is a wildcard, range or query
		 * marker rather than a module specifier.
		 *
		 * @param chars
		 *            the chars
		 * @param start
		 *            the start
		 * @param len
		 *            the len
		 * @param mode
		 *            the mode
		 * @return the parsed module specifier chars
		 */
		protected static ParsedModuleSpecifierChars parseModuleSpecifierChars(char[] chars, int start, int len,
				TextCommsSpecConformanceMode mode)
			{
				if (len == 1)
					{
						switch (chars[start])
							{
								case '*':
								case '-':
								case '?':
									return null;
							}
					}

				ParsedModuleSpecifierChars result = new ParsedModuleSpecifierChars();
				ModuleStringParsePosition pos = ModuleStringParsePosition.POS_ELEMENT_NAME;
				int ts = -1, tl = -1;

				// Scan character wise through the requested specifier
				for (int i = start; i < (start + len); i++)
					{
						char c = chars[i];

						if (isDigit(c))
							{
								switch (pos)
									{
										case POS_ELEMENT_INDEX:
										case POS_ELEMENT_NAME:
											// accum numeric element index chars
											if (pos == ModuleStringParsePosition.POS_ELEMENT_NAME)
												pos = ModuleStringParsePosition.POS_ELEMENT_INDEX;

											if (result.index == -1)
												result.index = 0;
											result.index = 10 * result.index + (c - '0');
											break;

										case POS_ELEMENT_RANGE:
											// accum numeric endrange chars as range token ends
											if (result.endrange == -1)
												result.endrange = 0;
											result.endrange = 10 * result.endrange + (c - '0');
											break;

										case POS_ELEMENT_ITEM_INDEX:
											// accum numeric index chars of
											// module's Z topic item name
											if (result.itemIndex == -1)
												result.itemIndex = 0;
											result.itemIndex = 10 * result.itemIndex + (c - '0');
											break;

										default:
									}
							}
						// Record wildcard element name
						else if (c == '*')
							{
								if (pos != ModuleStringParsePosition.POS_ELEMENT_NAME)
									{
										result.attribute = true;
										break;
									}
								else if ((mode == TextCommsSpecConformanceMode.STRICT) && i != start + 1)
									{
										result.attribute = true;
										break;
									}
								result.index = -1;
								result.endrange = -1;
							}
						else if (c == '-')
							{
								if (pos != ModuleStringParsePosition.POS_ELEMENT_INDEX)
									{
										result.attribute = true;
										break;
									}
								pos = ModuleStringParsePosition.POS_ELEMENT_RANGE;
							}
						// ItemIndex separator allowed only for Z topic
						else if ((c == ',' || c == ' ') && i == start + 2 && chars[start] == 'Z')
							pos = ModuleStringParsePosition.POS_ELEMENT_ITEM_INDEX;
						// Record alpha chars as part of the element name
						else
							{
								if (pos != ModuleStringParsePosition.POS_ELEMENT_NAME
										|| (mode == TextCommsSpecConformanceMode.STRICT && tl > 0))
									{
										result.attribute = true;
										break;
									}
								if (ts == -1)
									{
										ts = i;
										tl = 1;
									}
								else
									tl++;
							}
					}

				// Object belongs to an intra module attribute
				if (pos == ModuleStringParsePosition.POS_ELEMENT_RANGE && result.endrange == -1)
					result.attribute = true;

				if (result.attribute)
					{
						result.name = "";
						result.index = -1;
						result.endrange = -1;
						result.itemIndex = -1;
					}
				else if (ts > -1 && tl > -1)
					{
						result.name = new String(chars, ts, tl);
					}
				return result;
			}

		public static ParsedParameterSpecifierChars parseParameterSpecifierChars(String str,
				TextCommsSpecConformanceMode mode)
			{
				char[] chars = str.toCharArray();
				return parseParameterSpecifierChars(chars, 0, chars.length, mode);
			}

		/**
		 * Parse parameter specifier chars.
		 *
		 * @param chars
		 *            the chars
		 * @param start
		 *            the start
		 * @param len
		 *            the len
		 * @param mode
		 *            the mode
		 * @return the parsed parameter specifier chars
		 */
		protected static ParsedParameterSpecifierChars parseParameterSpecifierChars(char[] chars, int start, int len,
				TextCommsSpecConformanceMode mode)
			{
				return (mode == TextCommsSpecConformanceMode.STRICT) ? parseParameterSpecifierCharsStrict(chars, start, len)
						: parseParameterSpecifierCharsLenient(chars, start, len);
			}

		/**
		 * Parse parameter specifier chars with the lenient (liberal) parser.
		 * 
		 * @param chars
		 *            the chars
		 * @param start
		 *            the start
		 * @param len
		 *            the len
		 * @return the parsed parameter specifier chars
		 */
		private static ParsedParameterSpecifierChars parseParameterSpecifierCharsLenient(char[] chars, int start,
				int len)
			{
				ParsedParameterSpecifierChars result = new ParsedParameterSpecifierChars();

				// handle trivial single character case
				if (len == 1)
					{
						result.name = new String(new char[]
							{ chars[start] });

						return result;
					}
				result.name = ""; // by induction, empty
				boolean invalid = false;
				ParameterStringParsePosition pos = ParameterStringParsePosition.POS_ELEMENT_NAME;
				int ts = -1, tl = -1;
				// Scan character wise through the requested specifier
				for (int i = start; i < (start + len); i++)
					{
						char c = chars[i];

						if (isDigit(c))
							{
								switch (pos)
									{
										case POS_ELEMENT_INDEX:
										case POS_ELEMENT_NAME:
											// accum numeric element index
											// chars
											if (pos == ParameterStringParsePosition.POS_ELEMENT_NAME)
												{
													// guard against invalid name chars
													if (ts > -1 && tl > -1)
														{
															result.name = new String(chars, ts, tl);
															ts = tl = -1;
															pos = ParameterStringParsePosition.POS_ELEMENT_INDEX;
														}
													else
														invalid = true;
												}
											if (result.index == -1)
												result.index = 0;
											result.index = 10 * result.index + (c - '0');
											break;

										case POS_ELEMENT_RANGE:
											// accum numeric endrange chars as
											// range token ends
											if (result.endRange == -1)
												result.endRange = 0;
											result.endRange = 10 * result.endRange + (c - '0');
											break;

										case POS_ELEMENT_ITEM_INDEX:
										case POS_ELEMENT_ITEM_NAME:
											// accum numeric index chars of
											// module's Z topic item name
											if (pos == ParameterStringParsePosition.POS_ELEMENT_ITEM_NAME)
												{
													if (ts > -1 && tl > -1)
														{
															result.item = new String(chars, ts, tl);
															ts = tl = -1;
															pos = ParameterStringParsePosition.POS_ELEMENT_ITEM_INDEX;
														}
													else
														invalid = true;
												}
											if (result.itemIndex == -1)
												result.itemIndex = 0;

											result.itemIndex = 10 * result.itemIndex + (c - '0');
											break;

										case POS_ELEMENT_ITEM_INDEX_RANGE:
											if (result.itemIndexRange == -1)
												result.itemIndexRange = 0;
											result.itemIndexRange = 10 * result.itemIndexRange + (c - '0');
											break;
									}
								if (invalid)
									break;
							}
						else if (c == '-')
							{
								if (pos == ParameterStringParsePosition.POS_ELEMENT_INDEX)
									{
										pos = ParameterStringParsePosition.POS_ELEMENT_RANGE;
									}
								else if (pos == ParameterStringParsePosition.POS_ELEMENT_ITEM_INDEX)
									pos = ParameterStringParsePosition.POS_ELEMENT_ITEM_INDEX_RANGE;
								else
									{
										invalid = true;
										break;
									}
							}
						else
							{
								if (pos == ParameterStringParsePosition.POS_ELEMENT_INDEX
										|| pos == ParameterStringParsePosition.POS_ELEMENT_RANGE)
									pos = ParameterStringParsePosition.POS_ELEMENT_ITEM_NAME;
								if (ts == -1)
									{
										ts = i;
										tl = 1;
									}
								else
									tl++;
							}
					}
				// Note/validate tail if present
				if (!invalid && ts > -1 && tl > -1)
					{
						if (pos == ParameterStringParsePosition.POS_ELEMENT_NAME)
							result.name = new String(chars, ts, tl);
						else if (pos == ParameterStringParsePosition.POS_ELEMENT_ITEM_NAME)
							result.item = new String(chars, ts, tl);
					}

				return (!invalid) ? result : null;
			}

		/**
		 * Parses specifier string per the strict grammar: a single name character
		 * with optional index and range, optionally followed by a single item
		 * character with optional index and range.
		 * 
		 * @param chars
		 *            the chars
		 * @param start
		 *            the start
		 * @param len
		 *            the len
		 * @return the parsed parameter specifier chars
		 */
		private static ParsedParameterSpecifierChars parseParameterSpecifierCharsStrict(char[] chars, int start, int len)
			{
				ParsedParameterSpecifierChars result = new ParsedParameterSpecifierChars();

				// handle trivial single character case
				if (len == 1)
					{
						result.name = new String(new char[]
							{ chars[start] });
						return result;
					}
				result.name = ""; // by induction, empty
				boolean invalid = false;
				ParameterStringParsePosition pos = ParameterStringParsePosition.POS_ELEMENT_NAME;
				// Scan character wise through the requested specifier
				for (int i = start; i < (start + len); i++)
					{
						char c = chars[i];

						// Scan succeeding digits as numeric component (index or range)
						if (isDigit(c))
							{
								switch (pos)
									{
										case POS_ELEMENT_INDEX:
											// accum numeric element index chars
											if (result.index == -1)
												result.index = 0;
											result.index = 10 * result.index + (c - '0');
											break;

										case POS_ELEMENT_RANGE:
											// accum numeric endrange chars as range token ends
											if (result.endRange == -1)
												result.endRange = 0;
											result.endRange = 10 * result.endRange + (c - '0');
											break;

										case POS_ELEMENT_ITEM_INDEX:
											// accum numeric index chars of module's Z topic
											// item name
											if (result.itemIndex == -1)
												result.itemIndex = 0;
											result.itemIndex = 10 * result.itemIndex + (c - '0');
											break;

										case POS_ELEMENT_ITEM_INDEX_RANGE:
											if (result.itemIndexRange == -1)
												result.itemIndexRange = 0;
											result.itemIndexRange = 10 * result.itemIndexRange + (c - '0');
											break;

										default:
											invalid = true;
									}
							}
						else if (c == '-')
							{
								switch (pos)
									{
										case POS_ELEMENT_INDEX:
											pos = ParameterStringParsePosition.POS_ELEMENT_RANGE;
											break;
										case POS_ELEMENT_ITEM_INDEX:
											pos = ParameterStringParsePosition.POS_ELEMENT_ITEM_INDEX_RANGE;
											break;
										default:
											invalid = true;
											break;
									}
							}
						else
						// scan char presumed to be (a successive instance of) the name
							{
								if (pos == ParameterStringParsePosition.POS_ELEMENT_NAME)
									{
										result.name = new String(new char[]
											{ chars[i] });
										pos = ParameterStringParsePosition.POS_ELEMENT_INDEX;
									}
								else if (pos == ParameterStringParsePosition.POS_ELEMENT_INDEX
										|| pos == ParameterStringParsePosition.POS_ELEMENT_RANGE)
									{
										result.item = new String(new char[]
											{ chars[i] });
										pos = ParameterStringParsePosition.POS_ELEMENT_ITEM_INDEX;
									}
								else
									invalid = true;
							}
						if (invalid)
							break;
					}
				return (!invalid) ? result : null;
			}

		// --------------------------------------------------------------------------
		// Lexeme pattern matchers
		// --------------------------------------------------------------------------
		protected static boolean isDateTimeFormatPattern(char[] str, int start, int len)
			{
				return (len == 19 && str[start + 4] == '-' && str[start + 7] == '-' && str[start + 10] == 'T'
						&& str[start + 13] == ':' && str[start + 16] == ':');
			}

		/**
		 * Token handler.
		 *
		 * @return the comms parser token handler
		 */
		protected CommsParserTokenHandler tokenHandler()
			{
				return handler;
			}

		// --------------------------------------------------------------------------
		// Parser enums
		// --------------------------------------------------------------------------
		// Positions within the module specifier string.
		private static enum ModuleStringParsePosition
			{
				/** The pos element name. */
				POS_ELEMENT_NAME,
				/** The pos element index. */
				POS_ELEMENT_INDEX,
				/** The pos element range. */
				POS_ELEMENT_RANGE,
				/** The pos element item index. */
				POS_ELEMENT_ITEM_INDEX
			}

		private enum ParameterStringParsePosition
			{
				/** The pos element name. */
				POS_ELEMENT_NAME,
				/** The pos element index. */
				POS_ELEMENT_INDEX,
				/** The pos element range. */
				POS_ELEMENT_RANGE,
				/** The pos element item name. */
				POS_ELEMENT_ITEM_NAME,
				/** The pos element item index. */
				POS_ELEMENT_ITEM_INDEX,
				/** The pos element item index range. */
				POS_ELEMENT_ITEM_INDEX_RANGE
			}

		// --------------------------------------------------------------------------
		// Objects 
		// --------------------------------------------------------------------------
		/**
		 * Result of parsing a module specifier: name, index, end of range, item
		 * index and whether it denotes an attribute.
		 */
		public static class ParsedModuleSpecifierChars
			{
				/**
				 * Gets the name.
				 *
				 * @return the name
				 */
				public String getName()
					{
						return name;
					}

				/**
				 * Sets the name.
				 *
				 * @param name
				 *            the new name
				 */
				public void setName(String name)
					{
						this.name = name;
					}

				/**
				 * Gets the index.
				 *
				 * @return the index
				 */
				public int getIndex()
					{
						return index;
					}

				/**
				 * Sets the index.
				 *
				 * @param index
				 *            the new index
				 */
				public void setIndex(int index)
					{
						this.index = index;
					}

				/**
				 * Gets the end range.
				 *
				 * @return the end range
				 */
				public int getEndRange()
					{
						return endrange;
					}

				/**
				 * Sets the end range.
				 *
				 * @param endrange
				 *            the new end range
				 */
				public void setEndRange(int endrange)
					{
						this.endrange = endrange;
					}

				/**
				 * Gets the item index.
				 *
				 * @return the item index
				 */
				public int getItemIndex()
					{
						return itemIndex;
					}

				/**
				 * Sets the item index.
				 *
				 * @param itemIndex
				 *            the new item index
				 */
				public void setItemIndex(int itemIndex)
					{
						this.itemIndex = itemIndex;
					}

				/**
				 * Checks if is attribute.
				 *
				 * @return true, if is attribute
				 */
				public boolean isAttribute()
					{
						return attribute;
					}

				/**
				 * Sets the attribute.
				 *
				 * @param attribute
				 *            the new attribute
				 */
				public void setAttribute(boolean attribute)
					{
						this.attribute = attribute;
					}

				private String name = "";
				private int index = -1;
				private int endrange = -1;
				private int itemIndex = -1;
				private boolean attribute;

			}

		public static class ParsedParameterSpecifierChars
			{
				/**
				 * Gets the name.
				 *
				 * @return the name
				 */
				public String getName()
					{
						return name;
					}

				/**
				 * Sets the name.
				 *
				 * @param name
				 *            the new name
				 */
				public void setName(String name)
					{
						this.name = name;
					}

				/**
				 * Gets the name and index.
				 *
				 * @return the name and index
				 */
				public String getNameAndIndex()
					{

						return (index > -1) ? getName() + getIndex() : getName();
					}

				/**
				 * Gets the index.
				 *
				 * @return the index
				 */
				public int getIndex()
					{
						return index;
					}

				/**
				 * Sets the index.
				 *
				 * @param index
				 *            the new index
				 */
				public void setIndex(int index)
					{
						this.index = index;
					}

				/**
				 * Gets the end range.
				 *
				 * @return the end range
				 */
				public int getEndRange()
					{
						return endRange;
					}

				/**
				 * Sets the end range.
				 *
				 * @param endRange
				 *            the new end range
				 */
				public void setEndRange(int endRange)
					{
						this.endRange = endRange;
					}

				/**
				 * Gets the item.
				 *
				 * @return the item
				 */
				public String getItem()
					{
						return item;
					}

				/**
				 * Sets the item.
				 *
				 * @param item
				 *            the new item
				 */
				public void setItem(String item)
					{
						this.item = item;
					}

				/**
				 * Gets the item index.
				 *
				 * @return the item index
				 */
				public int getItemIndex()
					{
						return itemIndex;
					}

				/**
				 * Sets the item index.
				 *
				 * @param itemindex
				 *            the new item index
				 */
				public void setItemIndex(int itemindex)
					{
						itemIndex = itemindex;
					}

				/**
				 * Gets the item index range.
				 *
				 * @return the item index range
				 */
				public int getItemIndexRange()
					{
						return itemIndexRange;
					}

				/**
				 * Sets the item index range.
				 *
				 * @param itemIndexRange
				 *            the new item index range
				 */
				public void setItemIndexRange(int itemIndexRange)
					{
						this.itemIndexRange = itemIndexRange;
					}

				private String name = "";
				private int index = -1;
				private int endRange = -1;
				private String item = "";
				private int itemIndex = -1;
				private int itemIndexRange = -1;
			}

	}
