package fr.beldarel.service_smartvitale;

import org.jdom2.Element;

/**
 * One answer of the card (its data bytes then the 2-byte status word), or the ATR. Decodes the
 * Vitale 1 logic zones described by LogicStructures.
 */
class Data {
	private int[] m_datas;

	public Data()
	{
		m_datas = new int[0];
	}

	// Les octets tels quels (l'ATR), sans mot d'etat.
	public Data(byte[] bytes)
	{
		SetBytes(bytes, bytes.length);
	}

	public void SetData(byte[] bytes, int length) throws DataException
	{
		// Without a status word the card did not answer: BeldarelReader takes it for a card pulled out.
		if (length < 2)
		{
			throw new DataException(BeldarelReader.responseErrorString);
		}
		SetBytes(bytes, length);
	}

	private void SetBytes(byte[] bytes, int length)
	{
		m_datas = new int[length];
		for (int i = 0; i < length; i++)
			m_datas[i] = bytes[i] & 0xFF;
	}

	public int GetLength()
	{
		return m_datas.length;
	}

	public int[] GetDatas()
	{
		return m_datas;
	}

	public int GetData(int i)
	{
		return m_datas[i];
	}

	// "90 00" : hexadecimal majuscule, octets separes par un espace.
	public String GetString()
	{
		StringBuilder s = new StringBuilder();
		for (int d : m_datas)
		{
			if (s.length() > 0)
				s.append(' ');
			s.append(SVTools.ToTwoDigit(Integer.toHexString(d).toUpperCase()));
		}
		return s.toString();
	}

	/**
	 * The zone's data bytes, less the status word, are one bit stream read from the most
	 * significant bit. Each group of the zone's layout is a field, each letter one character: B 1
	 * bit, N and n 4 bits, A 6 bits, a 7 bits. A field that runs past the data is left out with
	 * the fields after it. Returns null for a zone that LogicStructures does not describe.
	 */
	public Element UncompactZone(int zoneNumber) throws DataException
	{
		String zoneName = LogicStructures.zonesNames[zoneNumber];
		String structure = LogicStructures.zonesStruct[zoneNumber];
		if (zoneName.equals("") || structure.equals(""))
			return null;
		Element zone = new Element(zoneName);
		int totalBits = (m_datas.length - 2) * 8;
		int bit = 0;
		String[] fields = structure.trim().split(" +");
		for (int iField = 0; iField < fields.length; iField++)
		{
			StringBuilder value = new StringBuilder();
			for (char type : fields[iField].toCharArray())
			{
				int size = (type == 'B') ? 1 : (type == 'A') ? 6 : (type == 'a') ? 7 : 4;
				if (bit + size > totalBits)
					return zone;
				int uncompa = 0;
				for (int i = bit; i < bit + size; i++)
					uncompa = (uncompa << 1) | ((m_datas[i / 8] >> (7 - i % 8)) & 1);
				bit += size;
				switch (type)
				{
				case 'B':
					value.append(SVTools.UncompactBoolean(uncompa));
					break;
				case 'N':
					value.append(SVTools.UncompactBigNumeric(uncompa));
					break;
				case 'n':
					value.append(SVTools.UncompactSmallNumeric(uncompa));
					break;
				case 'A':
					value.append(SVTools.UncompactAlpha(uncompa));
					break;
				default:
					value.append(SVTools.UncompactAlphaNumeric(uncompa));
					break;
				}
			}
			String[] infos = LogicStructures.zonesInfos[zoneNumber][iField];
			String text = value.toString();
			if (infos[2].equals("INVALID") && !CheckField(infos[1], text))
				throw new DataException(BeldarelReader.InvalidCardError);
			if (infos[1].equals("Remove5F5B"))
				text = text.replace("_", "").replace("[", "");
			else if (infos[1].equals("CheckDateOrRemove") && !IsDate(text))
				continue;
			SVTools.AddContentToElement(zone, infos[0], text);
		}
		return zone;
	}

	private static boolean CheckField(String check, String value)
	{
		switch (check)
		{
		case "CheckMatricule":
		case "VIT_REG":
		case "CheckIsNumeric":
			return value.matches("[0-9]+");
		case "CheckDateIfSet":
			return value.matches("|0+|\\?+") || IsDate(value);
		case "CheckLunarDate":
			return value.matches("[0-9?]{6}");
		case "CheckLunarDateIfSet":
			return value.matches("|[0-9?]{6}");
		case "CheckValueBetween1And9":
			return value.matches("0*[1-9]");
		case "CheckValueBetween0And9":
			return value.matches("0*[0-9]");
		}
		return true;
	}

	// AAMMJJ ou AAAAMMJJ, avec un mois et un jour qui existent.
	private static boolean IsDate(String value)
	{
		if (!value.matches("[0-9]{6}|[0-9]{8}"))
			return false;
		int iMonth = value.length() - 4;
		int year = Integer.parseInt(value.substring(0, iMonth));
		int month = Integer.parseInt(value.substring(iMonth, iMonth + 2));
		int day = Integer.parseInt(value.substring(iMonth + 2));
		return day >= 1 && day <= SVTools.GetMaxDayInMonth(month, year);
	}
}
