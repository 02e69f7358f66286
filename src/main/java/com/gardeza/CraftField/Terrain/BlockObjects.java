/*
 * Fixed block shapes as three-level byte arrays, gathered in objects, with chances giving one
 * integer per shape at the same index.
 */
package com.gardeza.CraftField.Terrain;

public class BlockObjects {
	/**
	 * Six layers of 3 by 3: the first two hold 20 in the centre, the later ones 2 in plus-like
	 * patterns.
	 */
	public static byte[][][] tree =
	{
	{
	{ -128,-128,-128 },
	{ -128,20,-128 },
	{ -128,-128,-128 },
	},
	{
	{ -128,-128,-128 },
	{ -128,20,-128 },
	{ -128,-128,-128 },
	},
	{
	{ -128,2,-128 },
	{ 2,2,2 },
	{ -128,2,-128 },
	},
	{
	{ -128,2,-128 },
	{ 2,2,2 },
	{ -128,2,-128 },
	},
	{
	{ -128,2,-128 },
	{ -128,2,2 },
	{ -128,2,-128 },
	},
	{
	{ -128,-128,-128 },
	{ -128,2,-128 },
	{ -128,-128,-128 },
	},
	};
	
	/**
	 * Like tree without its fifth layer.
	 */
	public static byte[][][] tree2 =
		{
		{
		{ -128,-128,-128 },
		{ -128,20,-128 },
		{ -128,-128,-128 },
		},
		{
		{ -128,-128,-128 },
		{ -128,20,-128 },
		{ -128,-128,-128 },
		},
		{
		{ -128,2,-128 },
		{ 2,2,2 },
		{ -128,2,-128 },
		},
		{
		{ -128,2,-128 },
		{ 2,2,2 },
		{ -128,2,-128 },
		},
		{
		{ -128,-128,-128 },
		{ -128,2,-128 },
		{ -128,-128,-128 },
		},
		};
		
		/**
		 * Like tree2 with one plus layer, not two.
		 */
		public static byte[][][] tree3 =
			{
			{
			{ -128,-128,-128 },
			{ -128,20,-128 },
			{ -128,-128,-128 },
			},
			{
			{ -128,-128,-128 },
			{ -128,20,-128 },
			{ -128,-128,-128 },
			},
			{
			{ -128,2,-128 },
			{ 2,2,2 },
			{ -128,2,-128 },
			},
			{
			{ -128,-128,-128 },
			{ -128,2,-128 },
			{ -128,-128,-128 },
			},
			{
			{ -128,-128,-128 },
			{ -128,2,-128 },
			{ -128,-128,-128 },
			},
			};
	
			/**
			 * Five 1 by 3 layers; the last cell is 20 in the first four and 12 in the fifth.
			 */
			public static byte[][][] waterfall =
				{
				{
				{ 12,12,20 }
				},
				{
				{ -128,12,20 }
				},
				{
				{ -128,12,20 }
				},
				{
				{ -128,12,20 }
				},
				{
				{ -128,12,12 }
				},
				};
				/**
				 * Five 4 by 2 layers; -128 rows grow from none to two, and the last row is 20
				 * until the fifth.
				 */
				public static byte[][][] waterfall2 =
					{
					{
					{ 12,12 },
					{ 12,12 },
					{ 12,12 },
					{ 20,20 }
					},
					{
					{ -128,-128 },
					{ 12,12 },
					{ 12,12 },
					{ 20,20 }
					},
					{
					{ -128,-128 },
					{ -128,-128 },
					{ 12,12 },
					{ 20,20 }
					},
					{
					{ -128,-128 },
					{ -128,-128 },
					{ 12,12 },
					{ 20,20 }
					},
					{
					{ -128,-128 },
					{ -128,-128 },
					{ 12,12 },
					{ 12,12 }
					},
					};
	
	
	
	/**
	 * Index order matches chances, so a new shape needs an entry in both.
	 */
	public static byte[][][][] objects = new byte[][][][]
			{
			BlockObjects.tree,
			BlockObjects.tree2,
			BlockObjects.tree3,
			BlockObjects.waterfall,
			BlockObjects.waterfall2
			};
			
			
			/**
			 * Five values, one per objects entry: 10 for each tree, 2 and 1 for the waterfalls.
			 */
			public static int[] chances = new int[]
					{
					10,
					10,
					10,
					2,1
					};
}
