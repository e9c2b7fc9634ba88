create table oa_favorite_metro
(
id int identity not null,
type_ varchar(50) null,
ref_id int null,
layout int null,
bgcolor varchar(50) null,
rowspan int null,
colspan int null,
iconcolspan int null,
formobile int null,
titlevisible int null,
script text null,
no int null,
wiseoalastmodifydate datetime null,
primary key (id)
)
