create table oa_workcalendar
(
id int identity not null,
unit int null,
holiday varchar(20) null,
y int null,
m int null,
d int null,
primary key (id)
)
