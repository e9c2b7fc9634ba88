create table wx_my_college
(
id int identity not null,
xh int null,
college_name varchar(255) null,
yxs_name varchar(255) null,
primary key (id)
)
