create table oa_innermail_attachment
(
id int identity not null,
mail_id int null,
mail_guid varchar(50) null,
refid int null,
userid int null,
name varchar(255) null,
filetype varchar(50) null,
content text null,
islink int null,
deleteflag int null,
displayorder int null,
primary key (id)
)
