create table oa_bill_attachment
(
id int identity not null,
guid varchar(50) null,
bill_guid varchar(50) null,
tablename varchar(255) null,
name varchar(255) null,
atype varchar(50) null,
filetype varchar(50) null,
content text null,
islink int null,
fromcamera int null,
userid int null,
uploaddate datetime null,
fileindex int null,
primary key (id)
)
